/*
 * Three constants, None, Stop and ChangeSource, with no fields or methods.
 */
package com.elvator.dmaudioeditor.module.project.enumrate;

public enum PhoneStateChangedOptional {
    None,
    Stop,
    ChangeSource
}
