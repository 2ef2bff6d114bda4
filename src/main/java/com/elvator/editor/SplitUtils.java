/*
 * Static helpers for the editor. They count characters and lines in a CharSequence, gate a feature
 * on an evaluation-version flag read through the session's speak service, copy text to the
 * clipboard with a spoken confirmation, and copy the content behind a Uri into a fixed folder on
 * external storage. The regex strings at the end are built from one another: numReg and allUriReg
 * join the smaller patterns as alternatives, so editing one pattern changes the combined ones as
 * well.
 */
package com.elvator.editor;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.RemoteException;
import android.text.TextUtils;

import com.elvator.common.SessionManager;
import com.elvator.common.Util2;
import com.elvator.phoneapp.ISpeakService;
import com.elvator.support.Fusion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 编辑器辅助工具
 */
public class SplitUtils
{
    /**
     * 字数统计
     */
    public static int getWordCount(CharSequence text)
    {
        if(TextUtils.isEmpty(text))
        {
            return 0;
        }

        // Counts UTF-16 chars, so spaces and newlines count too, and a character outside the basic
        // plane counts as two.
        return text.length();
    }

    /**
     * 行数统计
     */
    public static int getLineCount(CharSequence text)
    {
        if(TextUtils.isEmpty(text))
        {
            return 0;
        }

        Pattern p = Pattern.compile("\n");
        Matcher m = p.matcher(text);
        int count = 0;
        while (m.find())
        {
            count++;
        }

        // Lines equal the newline count plus one, unless the text ends with a newline: "a\nb" has
        // one newline and gives 2, and "a\nb\n" has two newlines and also gives 2.
        return text.charAt(text.length()-1) == '\n' ? count : count+1;
    }

    /**
     * 获取总行数及指定位置所在的行
     */
    public static int[] getLineCount(CharSequence text, int index)
    {
        if(TextUtils.isEmpty(text))
        {
            return new int[]{0,0};
        }

        Pattern p = Pattern.compile("\n");
        Matcher m = p.matcher(text);
        int count = 0;
        int currCount = 0;
        while (m.find())
        {
            count++;

            if(index >= m.end())
            {
                currCount = count;
            }
        }

        // Returns {total lines, 1-based line of index}, with the total computed the same way as in
        // the single-argument overload.
        return new int[]{text.charAt(text.length()-1) == '\n' ? count : count+1, currCount == 0 ? 1 : currCount + 1};
    }

    /**
     * 是否是试用版本
     */
    public static boolean isEvalVersion()
    {
        ISpeakService speakService = SessionManager.getInstance().getSpeakService();
        // Defaults to true, so a missing service or a RemoteException is treated as the evaluation
        // version and also triggers the spoken notice.
        boolean evalVersion = true;
        if (null != speakService)
        {
            try
            {
                evalVersion = speakService.IsEvalVersion();
            }
            catch(RemoteException e)
            {
                e.printStackTrace();
            }
        }

        if(evalVersion)
        {
            // The notice is spoken here, so a caller only needs to check the returned flag.
            Fusion.syncTTS("此功能需商业版点明软件支持，请联系[n1]400-123-45，6，7，购买点明安卓商业版，即可享受更多精彩功能！");
        }

        return evalVersion;
    }

    /**
     * multi appends to the clipboard instead of replacing it. The short confirmation is spoken
     * first, and its runnable then reads the copied text back with its char count.
     */
    public static void copy(final Context context, final CharSequence text, boolean multi)
    {
        if(multi)
        {
            Util2.appendClipboardContent(text.toString(), context);
        }
        else
        {
            Util2.setClipboardContent(text.toString(), context);
        }

        SessionManager.getInstance().speakNowToEndWithRunnable(multi?"已追加复制":"已复制", new Runnable(){
            public void run()
            {
                Fusion.syncTTS(text + " 共" + text.length() + "个字符");
            }
        });
    }

    /**
     * Copies the Uri's content to fileName inside the editor folder and returns that File. Returns
     * null when the name escapes the folder or any step throws.
     */
    public static File copy(Context context, Uri uri, String fileName)
    {
        FileOutputStream fos = null;
        InputStream input = null;

        try
        {
            File savePath = new File (Environment.getExternalStorageDirectory(),  "点明记事/超级编辑器");
            if(!savePath.exists())
            {
                savePath.mkdirs();
            }
            File file = new File(savePath, fileName);
            // Comparing canonical paths rejects names such as "../x" that resolve outside
            // savePath, before any stream is opened.
            if(!file.getCanonicalPath().startsWith(savePath.getCanonicalPath() + File.separator))
            {
                return null;
            }
            input = context.getContentResolver().openInputStream(uri);
            // An existing file whose length equals the stream's available() count is returned as
            // is. Otherwise the file is rewritten from the start.
            if(!file.exists() || (input.available() != file.length()))
            {
                fos = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int len;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((len = input.read(buffer)) > 0)
                {
                    fos.write(buffer, 0, len);
                }
                fos.flush();
            }

            return file;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The finally block runs on every path, including the early null return and the return
            // of file, so both streams are closed once opened.
            if(fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            if(input != null)
            {
                try
                {
                    input.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    public static final String webReg = "(((http://|https://|www\\.)([\\w-]+\\.)+[\\w-]+(/[\\w-./?%#&=+_]*)?)|(([A-Za-z0-9_]+\\.)+(com|cn)(/[\\w-./?%#&=+_]*)?))";//网址正则
    /**
     * Alternatives are an 11-digit mobile number starting 1 then 3–9; an optional 3–4 digit area
     * code (parentheses allowed) with 3–4 and 4–5 digit groups split by dash or space; or a bare
     * 5–6 digit run.
     */
    public static final String telReg = "((1[3-9][0-9])\\d{8})|((\\(?(\\d{3,4})\\)?[- ]?)?(\\d{3,4})[- ]?(\\d{4,5}))|(\\d{5,6})";//电话号码正则
    public static final String emailReg = "[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)*@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+";//邮箱正则
    /**
     * Six digits not starting with 0, a year from 18xx to 20xx, month 01–12, day 01–31, three
     * digits, then a digit or x/X.
     */
    public static final String idReg = "[1-9]\\d{5}(18|19|20)\\d{2}(0[1-9]|1[0-2])(0[1-9]|[12][0-9]|3[01])\\d{3}[0-9xX]";//18位身份证号码
    /**
     * A nonzero digit followed by 18 or 15 digits, so 19 or 16 digits in total.
     */
    public static final String bankReg = "([1-9]{1})(\\d{18}|\\d{15})";//银行卡号正则（中国银联）
    /**
     * Alternation is tried left to right, so at a given position the ID pattern is tried before
     * the card and phone patterns.
     */
    public static final String numReg = "(("+idReg + ")|"+bankReg+"|("+telReg+"))";//数字串正则
    public static final String allUriReg = "("+webReg + "|("+emailReg+")|("+idReg+")|("+bankReg+")|("+telReg+"))";//全部正则
}
