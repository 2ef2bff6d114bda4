// Stand-in for the Huawei Audio Editor Kit (com.huawei.hms.audioeditor, not served by any registry):
// the saved form of a lane effect (the callers only pass it along).
package com.huawei.hms.audioeditor.sdk.store.file.bean.project;

public class HAEDataEffect {
}
