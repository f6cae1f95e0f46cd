package com.zentetix.miacore.core;

import java.io.Serializable;

/**
 * Data handed to an option screen through its intent.
 */
public class IntentSerializableData implements Serializable {
}
