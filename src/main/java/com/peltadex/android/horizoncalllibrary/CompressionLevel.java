package com.peltadex.android.horizoncalllibrary;

/**
 * Compression asked of the node for a surf session. getValue is the number sent, as decimal text,
 * in generic slot 0 of a Surf request.
 */
public enum CompressionLevel
{
	None(0),
	Low(1),
	Medium(2),
	High(3);

	private final int value;

	private CompressionLevel(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}
}
