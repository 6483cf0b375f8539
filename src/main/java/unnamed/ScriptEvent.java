/*
 * Holds one scripted event read from game data. The constructor marks the optional fields with -1,
 * so a caller can tell which parts a record supplied.
 */
package unnamed;

import java.io.IOException;

public final class ScriptEvent {
	public short eventId;
	public short eventType;
	public Point position;
	public short valueA;
	public byte actionType;
	public short subType;
	public byte auxKind;
	public boolean boolValue;
	public short extra;
	public short count;
	public short targets[];
	public byte valueB;
	public boolean enabled;
	public int duration;
	
	public ScriptEvent() {
		eventId = -1;
		eventType=-1;
		valueA=-1;
		actionType=-1;
		subType=-1;
		auxKind=-1;
		extra=-1;
		valueB=-1;
		enabled=false;
		duration=-1;
	}	

	/**
	 * The fixed header is a short id, a type byte, an int duration and an action byte. An
	 * eventType of 1 adds subtype, aux kind and extra. The actionType then selects which of
	 * position, boolValue, targets, count, valueA and valueB follow, and the reads must keep this
	 * order to match the data.
	 */
	public final void readFrom(GameDataInput in) throws IOException {
		position = new Point(-1, -1);
		eventId = in.readShort();
		eventType = in.readByte(); 
		duration = in.readInt();
		actionType = in.readByte();
		if (eventType == 1) {
			subType = in.readShort();
			auxKind = in.readByte();
			extra = in.readShort(); 
		}
		if (actionType == 1 || actionType == 3 || actionType == 5 || actionType == 11)
			position.read(in);
		if (actionType == 2 || actionType == 6)
			boolValue = in.readBoolean();
		if (actionType == 3 || actionType == 5 || actionType == 2 || actionType == 6 || actionType == 11 || actionType == 9 || actionType == 10)
			targets = in.readShortArray();
		if (actionType == 4 || actionType == 11)
			count = in.readShort();
		if (actionType == 7 || actionType == 8 || actionType == 9 || actionType == 10)
			valueA = in.readShort();
		if (actionType == 9 || actionType == 10)
			valueB = in.readByte();
	}
}
