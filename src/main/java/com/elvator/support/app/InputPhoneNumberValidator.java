/*
 * Validates phone numbers as single-line input: the no-argument form requires exactly 11
 * characters and sets isMobile, while the range form, which Instance uses with 6 to 16, does not.
 */
package com.elvator.support.app;

public class InputPhoneNumberValidator extends InputValidator {

    public static InputPhoneNumberValidator Instance = new InputPhoneNumberValidator(6, 16);

    public InputPhoneNumberValidator() {
        super(11, 11, false);
        isMobile = true;
    }

    public InputPhoneNumberValidator(int min, int max) {
        super(min, max, false);
        isMobile = false;
    }

    private final boolean isMobile;

    public boolean isMobile() {
        return this.isMobile;
    }
}
