package com.zentetix.miacore.core;

/**
 * The login screen under the name the controller provider maps "loginviewcontroller" to.
 */
public class LoginViewActivityNew extends LoginViewActivity {
}
