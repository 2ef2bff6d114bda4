// Stand-in for the SoX wrapper library com.vtech.audio.helper (not served by any registry): runs
// Debian's sox with the caller's space-separated command line, in the caller's thread.
package com.vtech.audio.helper;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SoxCommandLib {
    /** 返回 sox 的退出码，无法启动时为 -1 */
    public static int executeCommand(String command) {
        List<String> args = new ArrayList<>(Arrays.asList(command.trim().split("\\s+")));
        if (!args.isEmpty() && "sox".equals(args.get(0))) {
            args.remove(0);
        }
        args.add(0, "sox");
        try {
            Process p = new ProcessBuilder(args).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes());
            int code = p.waitFor();
            if (code != 0) {
                Log.e("SoxCommandLib", out);
            }
            return code;
        } catch (Exception e) {
            Log.e("SoxCommandLib", String.valueOf(e.getMessage()));
            return -1;
        }
    }
}
