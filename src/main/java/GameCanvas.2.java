import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] intValues;
    private static byte[] rawData;
    private static byte[] auxData;
    private static byte[] packedData;
    static short[] shortValues;
    private static Random random;
    // Packed UTF-8 text table
    private static byte[] textData;
    // Offsets of each text entry into textData
    private static int[] textOffsets;
    private static boolean soundAvailable;
    private static int currentSound;
    private static Player player;
    private static ByteArrayInputStream[] soundStreams;
    private static String[] mimeTypes;
    // Sound volume step (0 = off)
    private static int volume;
    private static int lastSound;
    // Priority of each sound; a lower one does not interrupt a higher one
    private static byte[] soundPriorities;
    static int state;
    private static int previousState;
    private static byte stateStep;
    private static int stateTimer;
    private static boolean stateSixReached;
    private static boolean stateSixPending;
    // Sound mode: 0 and 1 play sounds, 2 is silent
    static byte soundMode;

    // Decodes text entry i from the packed UTF-8 table
    static String getText(int index) {
        if (textData == null) {
            return "";
        }
        if (index >= 0 && index < textOffsets.length) {
            int start = textOffsets[index];
            // Entries after the first are preceded by a separator byte
            if (start != 0) {
                start++;
            }
            // The entry ends at the next offset, so textOffsets holds one more offset than there
            // are entries.
            int length = textOffsets[index + 1] - start;
            if (length == 0) {
                return "";
            }
            byte[] bytes = textData;
            // Each char uses at least one byte, so length bytes never yield more than length
            // chars.
            char[] chars = new char[length];
            int count = 0;
            int pos = start;
            int end = start + length;
            while (pos < end) {
                if ((bytes[pos] & 0x80) == 0) {
                    chars[count++] = (char) bytes[pos++];
                    continue;
                }
                // A three-byte UTF-8 sequence gives one char; E2 82 AC decodes to
                // (0x2<<12)|(0x02<<6)|0x2C = 0x20AC.
                if ((bytes[pos] & 0xe0) == 224 && pos + 2 < end && (bytes[pos + 1] & 0xc0) == 128 && (bytes[pos + 2] & 0xc0) == 128) {
                    chars[count++] = (char) ((bytes[pos] & 0xf) << 12 | (bytes[pos + 1] & 0x3f) << 6 | bytes[pos + 2] & 0x3f);
                    pos += 3;
                    continue;
                }
                // A malformed or truncated sequence, or any four-byte one, makes the whole entry
                // decode to an empty string.
                if ((bytes[pos] & 0xc0) != 192 || pos + 1 >= end || (bytes[pos + 1] & 0xc0) != 128) {
                    return "";
                }
                // A two-byte sequence such as C3 A9 decodes to (0x03<<6)|0x29 = 0xE9.
                chars[count++] = (char) ((bytes[pos] & 0x1f) << 6 | bytes[pos + 1] & 0x3f);
                pos += 2;
            }
            return new String(chars, 0, count);
        }
        return "";
    }

    private static String formatPlaceholder(int value) {
        return "$" + value;
    }

    private static void loadSound(int index) {
        if (index < 0) {
            return;
        }
        if (soundStreams == null) {
            // Twelve slots, matching the index < 12 check in playSound.
            soundStreams = new ByteArrayInputStream[12];
        }
        openResource("/n");
        byte[] bytes = readResource(index);
        soundStreams[index] = new ByteArrayInputStream(bytes);
        closeResource();
    }

    private static void unloadSound(int index) {
        if (index < 0) {
            return;
        }
        soundStreams[index] = null;
        System.gc();
    }

    static void playSound(int index) {
        if (volume == 0) {
            return;
        }
        if (soundAvailable && index >= 0 && soundStreams != null && index < 12) {
            // In mode 0, sounds 7 and up play only in state 9; mode 2 plays nothing.
            if (soundMode == 0 && index >= 7 && state != 9 || soundMode == 2) {
                return;
            }
            // A playing sound is not interrupted by one with a greater priority value, nor
            // restarted by itself.
            if (isPlaying() && soundPriorities[currentSound] < soundPriorities[index] || isPlaying() && currentSound == index) {
                return;
            }
            if (currentSound == index && player != null) {
                try {
                    // Sounds 9 and up are stopped and deallocated before starting again.
                    if (currentSound >= 9) {
                        player.stop();
                        player.deallocate();
                    }
                    player.start();
                } catch (Exception e) {
                    currentSound = -1;
                }
            } else {
                stopSound();
                try {
                    int typeIndex;
                    // Sounds 10 and 11 use the second MIME type, all others the third.
                    if (index != 10 && index != 11) {
                        typeIndex = 2;
                    } else {
                        typeIndex = 1;
                    }
                    // Rewinds the shared stream so a sound played before can be read again from
                    // its start.
                    soundStreams[index].reset();
                    (player = Manager.createPlayer(soundStreams[index], mimeTypes[typeIndex])).realize();
                    player.prefetch();
                    player.setLoopCount(1);
                    ((VolumeControl) ((Controllable) player).getControl("VolumeControl")).setLevel(volume * 33);
                    player.start();
                    currentSound = index;
                } catch (Exception e) {
                    // Clearing currentSound makes the next call build a new player instead of
                    // reusing this one.
                    currentSound = -1;
                }
            }
            lastSound = index;
            return;
        }
    }

    // True while the player is in the STARTED state
    private static boolean isPlaying() {
        if (player != null) {
            try {
                if (player.getState() != 400) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    public static void stopSound() {
        if (player != null) {
            try {
                player.stop();
                player.deallocate();
                player.close();
            } catch (Exception e) {}
            player = null;
            System.gc();
        }
    }

    private static void applySoundMode() {
        volume = soundMode == 2 ? 0 : 3;
        stopSound();
        // Entering a new sound mode restarts the looping sound for states 5 and 9.
        if (volume != 0 && state == 5) {
            if (soundMode == 0) {
                playSound(1);
            } else if (soundMode == 1) {
                playSound(9);
            }
        }
        if (volume != 0 && state == 9) {
            if (soundMode == 0) {
                playSound(1);
                return;
            }
            if (soundMode == 1) {
                playSound(9);
            }
        }
    }

    static void setState(int newState) {
        if (newState == 7) {
            // Reset happens before state changes, while the old state is still current.
            GameWorld.reset();
        }
        previousState = state;
        state = newState;
        stateStep = 0;
        stateTimer = 0;
        if (newState == 6) {
            stateSixReached = true;
            if (stateSixPending) {
                stateSixPending = false;
            }
        }
    }
}
