/*
 * Decodes one event record from a DataReader into public fields. readFrom first reads a fixed
 * header of source id, type, turn and subType, then reads optional groups whose presence depends
 * on those two values, so the stream layout must match this order exactly. Callers read the fields
 * that the record's type and subType filled.
 */
package unnamed;

import java.io.IOException;

// Which fields are read depends on type and subType.
public final class ActionEvent {
   public short sourceId = -1;
   public short type = -1;
   public GridPoint pos;
   public short amount = -1;
   public byte subType = -1;
   public short prerequisiteId = -1;
   public byte  nextLevel = -1;
   public short followUpId = -1;
   public short count;
   public short[] values;
   public byte  level = -1;
   public boolean flagged;
   public boolean done = false;
   public int turn = -1;

   /**
    * Reads sourceId, type, turn and subType, then the type 1 triple, then position, flag, values,
    * count, amount and level, each only when subType calls for it. Example: subType 9 reads
    * values, amount, then level; subType 11 reads position, values, then count. Fields that a
    * subType skips keep whatever they held before this call.
    */
   public final void readFrom(final DataReader reader) throws IOException {
      // pos is replaced on every call, so a subtype without a position gets a fresh point set to
      // -1,-1 and never a stale one.
      this.pos = new GridPoint();
      this.sourceId = reader.readShort();
      this.type = reader.readByte();
      this.turn = reader.readInt();
      this.subType = reader.readByte();
      if(this.type == 1) {
         this.prerequisiteId = reader.readShort();
         this.nextLevel = reader.readByte();
         this.followUpId = reader.readShort();
      }
      if(this.subType == 1 || this.subType == 3 || this.subType == 5 || this.subType == 11) {
         this.pos.readFrom(reader);
      } else {
         this.pos.column = -1;
         this.pos.row = -1;
      }
      if(this.subType == 2 || this.subType == 6) {
         this.flagged = reader.readBoolean();
      }
      if(this.subType == 3 || this.subType == 5 || this.subType == 2 || this.subType == 6 || this.subType == 11 || this.subType == 9 || this.subType == 10) {
         this.values = reader.readShortArray();
      }
      if(this.subType == 4 || this.subType == 11) {
         this.count = reader.readShort();
      }
      if(this.subType == 7 || this.subType == 8 || this.subType == 9 || this.subType == 10) {
         this.amount = reader.readShort();
      }
      
      if(this.subType == 9 || this.subType == 10) {
         this.level = reader.readByte();
      }
   }
}
