package com.peltadex.android.horizoncalllibrary;

/**
 * Keys of the JSON object carried as generic data in node pushes (see PollingSocketRequest).
 * getName is the key on the wire: the same numeric strings the GCM payload uses for these fields,
 * e.g. {"8":{"9":12.5}} sets the credit balance to 12.5.
 */
public enum GenericDataKeys
{
	charging("8"),
	creditBalance("9"),
	minUnitsRealTime("10"),
	dataCoefRealTime("11"),
	mtcCoefs("12"),
	c0("13"),
	c1("14"),
	c2("15"),
	dnis("25"),
	messageReceivedDate("27"),
	typingSignal("28"),
	callerAppPermissions("29");

	private final String name;

	private GenericDataKeys(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
