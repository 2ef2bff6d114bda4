// Stand-in for the Huawei Audio Editor Kit (com.huawei.hms.audioeditor, not served by any registry):
// the saved editor properties (the callers only pass them along).
package com.huawei.hms.audioeditor.sdk.store.file.bean.project;

public class HAEDataEditorProperty {
}
