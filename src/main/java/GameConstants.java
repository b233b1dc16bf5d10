public interface GameConstants {
   // Store 1 byte slots: 0 stage, 1 progress, 2 mission, 3 to 47 sockets and 48 + id the done flag
   // of missions 1 to 22. The count is saved as a signed byte.
   int BYTE_SLOT_COUNT = 71;
}
