package com.zentetix.miacore.core;

/**
 * The registration screen under the name the controller provider maps
 * "registrationviewcontroller" to.
 */
public class RegistrationViewActivityNew extends RegistrationViewActivity {
}
