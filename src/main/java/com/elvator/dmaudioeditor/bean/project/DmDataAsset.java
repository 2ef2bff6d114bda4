/*
 * Sets speed or pitch alone, passing the other's current value to the inherited combined setter.
 */
package com.elvator.dmaudioeditor.bean.project;

import com.huawei.hms.audioeditor.sdk.store.file.bean.project.HAEDataAsset;

public class DmDataAsset extends HAEDataAsset {
    public void setSpeed(float speed) {
        super.setSpeed(speed, getPitch());
    }

    public void setPitch(float pitch) {
        super.setSpeed(getSpeed(), pitch);
    }
}
