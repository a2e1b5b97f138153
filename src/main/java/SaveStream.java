import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The save record in a record store of one record. The constructor reads it for the read calls;
 * beginWrite starts a new one, which close stores in its place. Failures are passed over: a read
 * past the end gives 0, false or "", and a store that cannot be written keeps the old record.
 */
final class SaveStream {
   private final String storeName;
   private DataInputStream input;
   private ByteArrayOutputStream buffer;
   private DataOutputStream output;

   SaveStream(String storeName) {
      this.storeName = storeName;
      byte[] record = new byte[0];

      try {
         RecordStore store = RecordStore.openRecordStore(storeName, true);
         if (store.getNumRecords() > 0) {
            record = store.getRecord(1);
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }

      this.input = new DataInputStream(new ByteArrayInputStream(record == null ? new byte[0] : record));
   }

   // Bytes of the stored record still to read.
   final int available() {
      try {
         return this.input.available();
      } catch (Exception e) {
         return 0;
      }
   }

   final byte readByte() {
      try {
         return this.input.readByte();
      } catch (Exception e) {
         return 0;
      }
   }

   final boolean readBoolean() {
      try {
         return this.input.readBoolean();
      } catch (Exception e) {
         return false;
      }
   }

   final int readInt() {
      try {
         return this.input.readInt();
      } catch (Exception e) {
         return 0;
      }
   }

   // length characters, as writeString wrote them.
   final String readString(int length) {
      StringBuffer text = new StringBuffer();

      try {
         for(int index = 0; index < length; ++index) {
            text.append(this.input.readChar());
         }
      } catch (Exception e) {
      }

      return text.toString();
   }

   final void beginWrite() {
      this.buffer = new ByteArrayOutputStream();
      this.output = new DataOutputStream(this.buffer);
   }

   final void writeByte(byte value) {
      try {
         this.output.writeByte(value);
      } catch (Exception e) {
      }
   }

   final void writeBoolean(boolean value) {
      try {
         this.output.writeBoolean(value);
      } catch (Exception e) {
      }
   }

   final void writeInt(int value) {
      try {
         this.output.writeInt(value);
      } catch (Exception e) {
      }
   }

   // The first length characters of text.
   final void writeString(String text, int length) {
      try {
         for(int index = 0; index < length; ++index) {
            this.output.writeChar(text.charAt(index));
         }
      } catch (Exception e) {
      }
   }

   /**
    * Stores what was written since beginWrite as the one record; after reading alone there is
    * nothing to store.
    */
   final void close() {
      if (this.output == null) {
         return;
      }

      byte[] record = this.buffer.toByteArray();
      this.output = null;
      this.buffer = null;

      try {
         RecordStore store = RecordStore.openRecordStore(this.storeName, true);
         if (store.getNumRecords() > 0) {
            store.setRecord(1, record, 0, record.length);
         } else {
            store.addRecord(record, 0, record.length);
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }
   }
}
