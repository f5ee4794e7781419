/*
 * Serves as the MIDlet entry point and the shared static store for a checkers game. On first start
 * it picks a language, loads that string table, starts a GameCanvas on a loader thread, builds the
 * engine and game objects, then restores saved options over the default labels. Options and game
 * state are stored through GameStorage records, and each load method must read fields in exactly
 * the order its save method writes them. Static helpers read resources, decode string tables, wrap
 * or truncate text to a font width, load images and produce pseudo-random numbers.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {
    public static GameCanvas      canvas;
    public static CMIDlet               app;
    public static MenuScreen      menu;
    public static CheckersGame    gameData;
    public static GameEngine      engine;
    public static Display         display;
    public static Thread          loaderThread;
    /**
     * -1 until startApp sets it to 0 just before the loader thread starts.
     */
    public static byte            loadState      = -1;
    public static byte            soundLevel;
    public static byte            vibration;
    /**
     * Linear congruential state for nextRandom; it is also mixed with the clock on every call.
     */
    public static long            randomSeed     = 0;
    public static TextField       inputField;
    public static String[]        loadedStrings;
    public static boolean         ready          = true;
    public static String[]        playerNames;
    public static String          appUrl;
    public static String          languageCode;
    public static String[]        profileNames;
    public static String          currentLabel;
    public static String[]        labels;

    public CMIDlet() {
        app = this;
        display = Display.getDisplay( this );
    }

    public void startApp() {
        // The null check makes this body run only once, so a resume after pauseApp does not
        // reinitialise the game.
        if ( loaderThread == null ) {
            appUrl = this.getAppProperty( "URL" );
            // Must precede initLabels, which builds default names from the string table that
            // loadLanguage fills.
            loadLanguage();
            loaderThread = new Thread( new GameCanvas( this ) );
            loadState = 0;
            loaderThread.start();
            engine = new GameEngine( this );
            initLabels();
            gameData = new CheckersGame( canvas );
            // Called again after initLabels: on the first call profileNames and labels were still
            // null, so only now are the stored names copied over the defaults.
            loadOptions();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp( boolean unconditional ) {
    }

    public void commandAction( Command c, Displayable d ) {
        if ( c.getCommandType() == Command.OK ) {
            inputField.getString().trim();
        }
    }

    public static int nextRandom( int max ) {
        // Guards the modulo below against division by zero.
        if ( max == 0 ) {
            return 0;
        }
        randomSeed = ( randomSeed + System.currentTimeMillis() ) * 214013L + 2531011L;
        // The remainder of a signed value lies in (-max, max), so abs yields 0..max-1 for a
        // positive max.
        return Math.abs( ( int ) ( ( randomSeed >> 16 ) % max ) );
    }

    public final void loadLanguage() {
        // Run first so a language code already saved in options wins over detection.
        loadOptions();

        for ( int i = 0; i < MenuScreen.languageCodes.length; i++ ) {
            // Codes without a matching .str resource are nulled, so callers of languageCodes see
            // only usable languages.
            if ( readResource( MenuScreen.languageCodes[i] + ".str" ) == null ) {
                MenuScreen.languageCodes[i] = null;
            }
        }

        // Fallback order: app property "Language", then the first two letters of
        // microedition.locale (for example "de-DE" gives "de"), then "en"; each candidate must
        // have a .str resource.
        if ( languageCode == null ) {
            String detected = null;
            try {
                detected = this.getAppProperty( "Language" );
                if ( readResource( detected + ".str" ) == null ) {
                    detected = null;
                }
            } catch ( Exception e ) {
            }
            if ( detected == null ) {
                try {
                    detected = System.getProperty( "microedition.locale" );
                } catch ( Exception e ) {
                }
                if ( detected == null ) {
                    languageCode = "en";
                } else {
                    String short_ = detected.substring( 0, 2 );
                    if ( readResource( short_ + ".str" ) == null ) {
                        short_ = null;
                    }
                    if ( short_ == null ) {
                        languageCode = "en";
                    } else {
                        languageCode = short_;
                    }
                }
            } else {
                languageCode = detected;
            }
        }
        loadStringTable( languageCode + ".str" );
    }

    public static boolean loadGame( boolean fullSave ) {
        boolean result = false;
        try {
            // Each game mode has its own record, named "gamedata" plus the mode number.
            if ( GameStorage.open( "gamedata" + CheckersGame.gameMode, 1 ) ) {
                // The leading flag is returned even when fullSave is false, so a cheap call can
                // ask whether a full game was saved.
                result = GameStorage.readBoolean();
                if ( fullSave ) {
                    playerNames[0] = GameStorage.readString();
                    playerNames[1] = GameStorage.readString();
                    CheckersGame.difficulty = GameStorage.readByte();
                    CheckersGame.whiteTurn = GameStorage.readBoolean();
                    CheckersGame.secondPlayerTurn = GameStorage.readBoolean();
                    CheckersGame.moveInProgress = GameStorage.readBoolean();
                    CheckersGame.cursor = GameStorage.readInt();
                    CheckersGame.lastPositions[0] = GameStorage.readInt();
                    CheckersGame.lastPositions[1] = GameStorage.readInt();
                    for ( int i = 0; i < CheckersGame.board.length; i++ ) {
                        CheckersGame.board[i] = GameStorage.readByte();
                    }
                    for ( int i = 0; i < CheckersGame.pathSquares.length; i++ ) {
                        CheckersGame.pathSquares[i] = GameStorage.readByte();
                    }
                    for ( int i = 0; i < CheckersGame.capturedPieces.length; i++ ) {
                        CheckersGame.capturedPieces[i] = GameStorage.readByte();
                    }
                    for ( int i = 0; i < CheckersGame.pathTrail.length; i++ ) {
                        CheckersGame.pathTrail[i] = GameStorage.readByte();
                    }
                }
                // Reads below must stay in step with the writes in saveGame, or every later field
                // is misaligned.
                GameStorage.close();
            }
        } catch ( IOException e ) {
        }
        return result;
    }

    public static void saveGame( boolean withPieces ) {
        // Clears the write buffer so the record holds only what follows.
        GameStorage.reset();
        try {
            // Writing false stores just the flag, which loadGame reports as no saved position.
            GameStorage.write( withPieces );
            if ( withPieces ) {
                GameStorage.write( playerNames[0] );
                GameStorage.write( playerNames[1] );
                GameStorage.write( CheckersGame.difficulty );
                GameStorage.write( CheckersGame.whiteTurn );
                GameStorage.write( CheckersGame.secondPlayerTurn );
                GameStorage.write( CheckersGame.moveInProgress );
                GameStorage.write( CheckersGame.cursor );
                GameStorage.write( CheckersGame.lastPositions[0] );
                GameStorage.write( CheckersGame.lastPositions[1] );
                for ( int i = 0; i < CheckersGame.board.length; i++ ) {
                    GameStorage.write( CheckersGame.board[i] );
                }
                for ( int i = 0; i < CheckersGame.pathSquares.length; i++ ) {
                    // Values are narrowed to byte, so entries must fit in -128..127 to survive a
                    // round trip.
                    GameStorage.write( ( byte ) CheckersGame.pathSquares[i] );
                }
                for ( int i = 0; i < CheckersGame.capturedPieces.length; i++ ) {
                    GameStorage.write( ( byte ) CheckersGame.capturedPieces[i] );
                }
                for ( int i = 0; i < CheckersGame.pathTrail.length; i++ ) {
                    GameStorage.write( ( byte ) CheckersGame.pathTrail[i] );
                }
            }
            GameStorage.save( "gamedata" + CheckersGame.gameMode, 1 );
        } catch ( IOException e ) {
        }
    }

    // Decodes the two-byte character encoding used by the string tables
    public static String decodeUtf( byte data[], int offset, int length ) {
        StringBuffer buffer = new StringBuffer();
        int i = 0;
        while ( i < length ) {
            int c = data[offset + i];
            // A set high bit marks a two-byte character: the lead byte's low six bits (mask 4032
            // after the shift) become the upper bits. For bytes 0xC3 0xA9, 0x0C0 | 0x29 gives
            // 0xE9.
            if ( ( c & 128 ) != 0 ) {
                i++;
                if ( i < length ) {
                    c = ( c << 6 & 4032 ) | ( data[offset + i] & 63 );
                }
            }
            buffer.append( ( char ) c );
            i++;
        }
        return buffer.toString();
    }

    public static void loadStringTable( String resource ) {
        try {
            byte data[] = readResource( resource );
            // The first two bytes hold the string count, low byte first; bytes 0x02 0x00 give two
            // strings.
            loadedStrings = new String[( data[0] & 255 ) + ( ( data[1] & 255 ) << 8 )];
            int offset = 2;
            for ( int idx = 0; idx < loadedStrings.length; idx++ ) {
                // Each string ends at a zero byte and is searched for over at most 5000 bytes; the
                // offset then skips that terminator.
                for ( int len = 0; len < 5000; len++ ) {
                    if ( data[offset + len] == 0 ) {
                        loadedStrings[idx] = decodeUtf( data, offset, len );
                        offset += len + 1;
                        break;
                    }
                }
            }
        } catch ( Exception e ) {
        }
    }

    /**
     * Returns null when the resource is missing or unreadable, which loadLanguage relies on as an
     * existence test.
     */
    public static byte[] readResource( String resource ) {
        InputStream in = null;
        byte result[] = null;
        try {
            in =  app.getClass().getResourceAsStream( resource );
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies byte by byte until read returns -1.
            int b = in.read();
            while ( b >= 0 ) {
                out.write( b );
                b = in.read();
            }
            result = out.toByteArray();
        } catch ( Exception e ) {
        } finally {
            try {
                if ( in != null ) {
                    in.close();
                }
            } catch ( Throwable t ) {
            }
        }
        return result;
    }

    public static String getString( int index ) {
        return loadedStrings[index];
    }

    /**
     * Greedy line wrap. It breaks at the last space or newline, else just after the last '.', '-',
     * '\\' or '/', else at the character that overflowed; a space or newline break point is
     * dropped. With 5-pixel characters and maxWidth 12, "ab cd" gives ["ab", "cd"] and size[0] =
     * 10. A negative fontIdx measures zero width, so lines break only at newlines. An empty source
     * returns null.
     */
    public static String[] wrapText( String src, byte fontIdx, short size[], int maxWidth ) {
        Vector lines = new Vector();
        char chars[] = src.toCharArray();
        int count = 0;
        int i = 0;
        int maxLen = 0;
        while ( i < chars.length ) {
            int width = 0;
            int charIndex = i;
            int lastComma = -1;
            int lastSpace = -1;
            int lastNonSpace = 0;
            while ( width <= maxWidth ) {
                // Holds the width measured before the latest character, so a line ends up reported
                // without the character that overflowed.
                lastNonSpace = width;
                if ( fontIdx >= 0 ) {
                    width += GameCanvas.fonts[fontIdx].charWidth( chars[charIndex] );
                }
                if ( chars[charIndex] == ' ' ) {
                    lastSpace = charIndex;
                } else if ( ".-\\/".indexOf( chars[charIndex] ) >= 0 ) {
                    lastComma = charIndex;
                } else if ( chars[charIndex] == '\n' ) {
                    lastSpace = charIndex;
                    break;
                }
                charIndex++;
                if ( charIndex >= chars.length ) {
                    // Reaching the end acts as a break point one past the last character, so the
                    // remaining text forms the final line.
                    lastSpace = charIndex;
                    lastNonSpace = width;
                    break;
                }
            }
            int lineLen = ( lastSpace >= 0 ? lastSpace : ( lastComma >= 0 ? lastComma + 1 : charIndex ) ) - i;
            lines.addElement( lineLen != 0 ? String.valueOf( chars, i, lineLen ) : "" );
            maxLen = Math.max( maxLen, lastNonSpace );
            i += lineLen;
            count++;
            if ( lastSpace >= 0 ) {
                // Skips the space or newline the line broke at.
                i++;
            }
        }
        String result[] = null;
        if ( count > 0 ) {
            result = new String[count];
            for ( int idx = 0; idx < count; idx++ ) {
                result[idx] = ( String ) lines.elementAt( idx );
            }
        }
        if ( size != null ) {
            // size is an output pair: the widest line in pixels, then the line count times the
            // font height.
            size[0] = ( short ) maxLen;
            size[1] = ( short ) ( result.length * GameCanvas.fontHeights[fontIdx] );
        }
        return result;
    }

    public static final Image loadImage( String path ) {
        Image img = null;
        try {
            // Collects garbage before decoding to free heap for the new image; the "/" prefix
            // makes the path absolute.
            System.gc();
            img = Image.createImage( "/" + path );
        } catch ( IOException ex ) {
        }
        return img;
    }

    public static void saveOptions() {
        // Field order here must match loadOptions exactly.
        GameStorage.reset();
        try {
            GameStorage.write( soundLevel );
            GameStorage.write( vibration );
            GameStorage.write( profileNames[0] );
            GameStorage.write( profileNames[1] );
            GameStorage.write( languageCode );
            GameStorage.write( labels[0] );
            GameStorage.write( labels[1] );
            GameStorage.write( currentLabel );
            GameStorage.save( "options", 1 );
        } catch ( IOException e ) {
        }
    }

    public static boolean loadOptions() {
        boolean loaded = false;
        // Defaults stay in force when no options record exists or a read fails.
        soundLevel = 1;
        vibration = 0;
        if ( GameStorage.open( "options", 1 ) ) {
            try {
                soundLevel = GameStorage.readByte();
                vibration = GameStorage.readByte();
                // The strings are still read when the arrays are null, to keep later fields
                // aligned.
                if ( profileNames != null ) {
                    profileNames[0] = GameStorage.readString();
                    profileNames[1] = GameStorage.readString();
                } else {
                    GameStorage.readString();
                    GameStorage.readString();
                }
                // Always read, so loadLanguage sees a stored code even before labels exist.
                languageCode = GameStorage.readString();
                if ( labels != null ) {
                    labels[0] = GameStorage.readString();
                    labels[1] = GameStorage.readString();
                } else {
                    GameStorage.readString();
                    GameStorage.readString();
                }
                currentLabel = GameStorage.readString();
                loaded = true;
            } catch ( IOException e ) {
            }
            GameStorage.close();
        }
        return loaded;
    }

    public static void setPlayerNames( String name1, String name2 ) {
        if ( name1 != null ) {
            playerNames[0] = name1;
        }
        if ( name2 != null ) {
            playerNames[1] = name2;
        }
    }

    /**
     * Category 1 sets the single current label, 2 the label pair, 3 the profile pair; other values
     * change nothing.
     */
    public static void setLabel( String label1, String label2, int category ) {
        switch ( category ) {
        case 1:
            currentLabel = label1;
            break;
        case 2:
            labels[0] = label1;
            labels[1] = label2;
            break;
        case 3:
            profileNames[0] = label1;
            profileNames[1] = label2;
            break;
        }
    }

    public static String getLabel( int category, int index ) {
        String result = null;
        switch ( category ) {
        case 1:
            if ( index == 0 ) {
                result = currentLabel;
            } else {
                // Index 0 gives the stored label; any other index gives string 47.
                result = getString( 47 );
            }
            break;
        case 2:
            result = labels[index];
            break;
        case 3:
            result = profileNames[0 + index];
            break;
        }
        return result;
    }

    /**
     * Needs loadedStrings already filled, since it reads strings 69 and 70.
     */
    public static void initLabels() {
        playerNames = new String[2];
        // Default names are string 69 followed by " 1" or " 2".
        setPlayerNames( getString( 69 ) + " 1", getString( 69 ) + " 2" );
        profileNames = new String[2];
        profileNames[0] = playerNames[0];
        profileNames[1] = getString( 70 );
        labels = new String[2];
        labels[0] = getString( 69 ) + " 1";
        labels[1] = getString( 69 ) + " 2";
        currentLabel = getString( 69 );
    }

    public static void sleep( int ms ) {
        try {
            Thread.sleep( ms );
        } catch ( Exception e ) {
        }
    }

    /**
     * Tries the whole text, then ever shorter prefixes with "..." appended, returning the first
     * that fits. A 10-character text that fails is next tried as 9 characters plus "...". Empty
     * text or no fitting prefix gives "???".
     */
    public static String truncateToWidth( String text, Font font, int maxWidth ) {
        for ( int len = text.length(); len > 0; len-- ) {
            String str = ( len == text.length() ) ? text : ( text.substring( 0, len ) + "..." );
            if ( font.stringWidth( str ) <= maxWidth ) {
                return str;
            }
        }
        return "???";
    }
}
