package org.achartengine.model;

import android.graphics.Color;

import java.io.Serializable;

/**
 * Text holds the text series text and visual characteristics (color and size).
 */
public final class Text implements Serializable, Cloneable {
	/** The text. */
	private String text;
	/** The text color. */
	private int color;
	/** The text font size (height in pixels). */
	private int size;

	public Text(String text) {
		this.text = text;
		size = 16;
		color = Color.BLACK;
	}

	@Override
	public final Text clone() {
		Text ret = null;
		try {
			ret = (Text) super.clone();
			ret.color = color;
			ret.size = size;
			ret.text = text;
		} catch (CloneNotSupportedException ignored) {
		}
		return ret;
	}
}
