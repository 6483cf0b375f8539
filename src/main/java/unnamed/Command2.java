/*
 * Serializes a tagged command. One kind byte picks which payload follows (a target list, one
 * target, a byte argument, a short amount, or nothing), and a duration int always ends the record.
 * readFrom mirrors writeTo field by field, so the two switches must stay in step for the stream to
 * line up. nextTarget then walks the target list in a cycle, keeping its place in cursor.
 */
package unnamed;

import java.io.IOException;

public final class Command2
{
    public byte kind;
    public GridPoint target;
    public GridPoint[] targets;
    public byte argument;
    public short amount;
    public int duration;
    /**
     * This is the position in targets used by nextTarget; it starts at 0 and neither writeTo nor
     * readFrom touches it.
     */
    public byte cursor = 0;

    public final void writeTo(final PacketWriter outputStream) throws IOException
    {
        outputStream.writeByte(this.kind);
        switch (this.kind)
        {
            case 0: break;
            case 1:
                // The count is one byte, read back unsigned: at most 255 targets.
                outputStream.writeByte(this.targets.length);
                for (int i = 0; i < this.targets.length; i++)
                    this.targets[i].writeTo(outputStream);
                break;
            case 2: this.target.writeTo(outputStream); break;
            case 3:
            case 4: outputStream.writeByte(argument); break;
            case 5: outputStream.writeShort(this.amount); break;
            case 6: break;
        }
        // This is written after every kind, including kinds the switch does not list, so the
        // reader always takes four more bytes after the payload.
        outputStream.writeInt(this.duration);
    }

    public final void readFrom(final DataReader inputStream) throws IOException
    {
        this.kind = inputStream.readByte();
        switch (this.kind)
        {
            case 0: break;
            case 1:
                // The count is read unsigned, giving 0 to 255 entries; a count of zero yields an
                // empty array.
                this.targets = new GridPoint[inputStream.readUnsignedByte()];
                for (int i = 0; i < this.targets.length; i++)
                {
                    this.targets[i] = new GridPoint();
                    this.targets[i].readFrom(inputStream);
                }
                break;
            case 2:
                this.target = new GridPoint();
                this.target.readFrom(inputStream);
                break;
            case 3:
            case 4:
                this.argument = inputStream.readByte();
                break;
            case 5:
                this.amount = inputStream.readShort();
                break;
            case 6:
                break;
        }
        this.duration = inputStream.readInt();
    }

    /**
     * The cursor advances only when the given position equals the current target, and it wraps to
     * 0 past the end. With three targets and cursor 2, arriving at targets[2] returns targets[0].
     * targets must be non-empty.
     */
    public final GridPoint nextTarget(GridPoint currentPosition) {
        if (targets[cursor].equals(currentPosition)) {
            cursor++;
            if (cursor >= targets.length) cursor = 0;
        }
        return targets[cursor];
    }
}
