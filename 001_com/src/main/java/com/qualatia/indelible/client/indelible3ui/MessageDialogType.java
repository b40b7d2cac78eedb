/*
 * Kinds of message dialog: informational, question or warning.
 */
package com.qualatia.indelible.client.indelible3ui;

public enum MessageDialogType {
	kInformational,
	kQuestion,
	kWarning
}
