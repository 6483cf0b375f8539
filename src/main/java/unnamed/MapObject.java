/*
 * Holds one object on the grid map and moves lists of them to and from a binary stream. readList
 * and writeList frame each entry with a kind byte, where 0 marks an empty slot, and then hand off
 * to a read/write pair whose field order must match exactly. The base fields come first, and kinds
 * 2, 3 and 4 each append their own tail. The same fields also feed the two damage formulas.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class MapObject {
   public int type;
   public byte reach;
   public int flag;
  public boolean locked;
  public boolean solid;
  public boolean visible;
  public int level;
  public int value;
  public int rank;
  public int timer;
  public byte power;
  public GridPoint position = new GridPoint();
   public byte moveCost;
   public int serial;

  /**
   * Kinds 2 and 4 start solid and unlocked; every other kind keeps the false defaults.
   */
  public MapObject(int type) {
      this.type = type;
      if(type == 2 || type == 4) {
          this.locked = false;
          this.solid = true;
      }
  }

/**
 * Reads a signed 16-bit count, then that many tagged entries: kind 1 builds a Unit, 2 a leveled
 * object, 3 a flagged one and 4 a detailed one. Any other nonzero kind ends the read with
 * IOException.
 */
public static Vector readList(DataReader reader) throws IOException {
      short count = reader.readShort();
      Vector list = new Vector(count, 10);

      for(int i = 0; i < count; ++i) {
          byte kind;
          if((kind = reader.readByte()) == 0) {
              list.addElement(null);
          } else {
              MapObject object;
              if(kind == 2) {
                  (object = new MapObject(kind)).readLeveled(reader);
              } else if(kind == 3) {
                  (object = new MapObject(kind)).readFlagged(reader);
              } else if(kind == 1) {
                  (object = new Unit()).readBase(reader);
              } else {
                  if(kind != 4) {
                      throw new IOException("Wrong MapObject type " + kind);
                  }

                  (object = new MapObject(kind)).readDetailed(reader);
              }

              // Sets the kind even for the Unit branch, whose constructor is not given it.
              object.type = kind;
              list.addElement(object);
          }
      }

      return list;
  }

public static void writeList(PacketWriter writer, Vector list) throws IOException {
      writer.writeShort(list.size());
      Enumeration elements = list.elements();

      while(elements.hasMoreElements()) {
          MapObject object;
          if((object = (MapObject)elements.nextElement()) == null) {
              writer.writeByte(0);
          } else {
              // A Unit writes tag 1 and then only the base fields, at the end of the loop.
              if(object instanceof Unit) {
                  writer.writeByte(1);
              } else {
                  if(object.type == 4) {
                      writer.writeByte(4);
                      object.writeDetailed(writer);
                      continue;
                  }

                  if(object.type == 3) {
                      writer.writeByte(3);
                      object.writeFlagged(writer);
                      continue;
                  }

                  if(object.type == 2) {
                      writer.writeByte(2);
                      object.writeLeveled(writer);
                      continue;
                  }
              }

              object.writeBase(writer);
          }
      }

  }

  /**
   * Multiplying before dividing keeps precision: level 10, amount 3 and reach 5 give 20 - 30 / 5 =
   * 14. A reach of 0 throws ArithmeticException.
   */
  public final int computeMaxDamage(int amount) {
      return this.level * 2 - this.level * amount / this.reach;
  }

  /**
   * The divisions run left to right on ints, so precision drops at each step: penalty 0, level 10,
   * power 5, amount 20 and divisor 2 give 1 + 2000 / 2 / 500 = 3. A penalty above 2 turns the
   * product negative, and the floor at 0 catches that.
   */
  public final int computeMinDamage(int amount, int divisor, int penalty) {
      return Math.max(0, 1 + (2 - penalty) * this.level * this.power * amount / divisor / 500);
  }

  /**
   * Reads the 9-byte header shared by every kind: column and row as single bytes, value as a
   * short, flag as a byte and serial as an int.
   */
  public void readBase(DataReader reader) throws IOException {
      this.position.column = reader.readByte();
      this.position.row = reader.readByte();
      this.value = reader.readShort();
      this.flag = reader.readByte();
      this.serial = reader.readInt();
  }

  public void writeBase(PacketWriter writer) throws IOException {
      writer.writeByte(this.position.column);
      writer.writeByte(this.position.row);
      writer.writeShort(this.value);
      writer.writeByte(this.flag);
      writer.writeInt(this.serial);
  }

  private void writeFlagged(PacketWriter writer) throws IOException {
      this.writeBase(writer);
      writer.writeBoolean(this.visible);
      writer.writeBoolean(this.solid);
      writer.writeBoolean(this.locked);
  }

  private void readFlagged(DataReader reader) throws IOException {
      this.readBase(reader);
      this.visible = reader.readBoolean();
      this.solid = reader.readBoolean();
      this.locked = reader.readBoolean();
  }

  /**
   * The level is written as a short and the rank as a byte, so only their low 16 and 8 bits
   * survive the round trip.
   */
  private void writeLeveled(PacketWriter writer) throws IOException {
      this.writeBase(writer);
      writer.writeShort(this.level);
      writer.writeByte(this.rank);
      writer.writeInt(this.timer);
  }

  private void readLeveled(DataReader reader) throws IOException {
      this.readBase(reader);
      this.level = reader.readShort();
      this.rank = reader.readByte();
      this.timer = reader.readInt();
  }

  /**
   * This tail order differs from the leveled kind; readDetailed must read rank, timer, power,
   * moveCost, level and reach in this same order.
   */
  private void writeDetailed(PacketWriter writer) throws IOException {
      this.writeBase(writer);
      writer.writeByte(this.rank);
      writer.writeInt(this.timer);
      writer.writeByte(this.power);
      writer.writeByte(this.moveCost);
      writer.writeShort(this.level);
      writer.writeByte(this.reach);
  }

  private void readDetailed(DataReader reader) throws IOException {
      this.readBase(reader);
      this.rank = reader.readByte();
      this.timer = reader.readInt();
      this.power = reader.readByte();
      this.moveCost = reader.readByte();
      this.level = reader.readShort();
      this.reach = reader.readByte();
  }
}
