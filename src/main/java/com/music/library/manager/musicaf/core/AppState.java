/*
 * Process-wide static state shared across the app's classes: key strings, a notification id, the
 * current album, song, folder and tag writer, the scanned music file list, an sd-card permission
 * flag, and a lookup from genre number to name. Nothing here is synchronized or saved, so each
 * value lives until the process ends and every reader sees whatever was last set. getMusicFiles
 * creates an empty list on first use. getMusicFileNames reads the field directly and depends on
 * that list having been created or set first.
 */
package com.music.library.manager.musicaf.core;

import com.music.library.manager.musicaf.TagWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppState {

    /**
     * These key strings are public and non-final, so any class can reassign them, and readers see
     * the value last written.
     */
    public static String lastPathKey = "lastPath";
    public static String lastOpenedTabKey = "lastOpenedTab";
    public static String sdCardPermittedKey = "sd_card_permitted";
    public static int notificationId = 1338;
    /**
     * Null until setCurrentAlbum is called; passing null is the only way to clear it.
     */
    private static Album currentAlbum;
    /**
     * The field is public and also has a getter and setter, so a direct write and setTagWriter
     * replace each other.
     */
    public static TagWriter tagWriter;
    private static Song currentSong;
    private static List<File> musicFiles;
    /**
     * Starts non-null, so getCurrentFolder returns null only after setCurrentFolder(null).
     */
    private static String currentFolder = "";
    /**
     * True if we have sd card permission.
     */
    private static boolean permitted;
    /**
     * Public and never set in this class; defaults to false.
     */
    public static boolean initialized;
    /**
     * Set by MusicaApplication on start; Crashlytics is off while it is true.
     */
    public static boolean DEBUG;

    public static String[] escapeSequences = new String[] {"\\0", "\'", "\"", "\\b", "\\n", "\\r", "\\t",
            "\\Z", "\\%", "\\_",};
    
    public static void setCurrentAlbum(Album album) {
        currentAlbum = album;
    }

    /**
     * Builds display names from musicFiles in list order. replace removes every occurrence, not
     * just a trailing one: "song.mp3" becomes "song" and "a.mp3.bak" becomes "a.bak". The
     * upper-case form is removed only when no lower-case ".mp3" appears, and other extensions are
     * kept.
     */
    public static List<String> getMusicFileNames(){
        List<String> list = new ArrayList<>();
        // musicFiles must already be non-null, either through setMusicFiles with a list or through
        // an earlier getMusicFiles call.
        for (File f:musicFiles){
            String s = f.getName();
            if (s.contains(".mp3")){
                s = s.replace(".mp3", "");
            }else if (s.contains(".MP3")){
                s = s.replace(".MP3", "");
            }
            list.add(s);
        }
        return list;
    }

    public static String getCurrentFolder() {
        return currentFolder;
    }

    public static Song getCurrentSong() {
        return currentSong;
    }

    public static Album getCurrentAlbum() {
        return currentAlbum;
    }

    public static TagWriter getTagWriter() {
        return tagWriter;
    }

    public static boolean getPermitted(){
        return permitted;
    }

    public static void setTagWriter(TagWriter tagWriter) {
        AppState.tagWriter = tagWriter;
    }

    public static void setCurrentSong(Song currentSong) {
        AppState.currentSong = currentSong;
    }
    
    /**
     * Creates and stores an empty list on the first call, so items a caller adds to the returned
     * list appear in later reads.
     */
    public static List<File> getMusicFiles(){
        if (musicFiles == null)
            musicFiles = new ArrayList<>();
        return musicFiles;
    }
    
    /**
     * Stores the caller's list itself, not a copy, so later changes to it show through here.
     * Passing null makes the next getMusicFiles create a fresh empty list.
     */
    public static void setMusicFiles(List<File> musicFiles){
        AppState.musicFiles = musicFiles;
    }

    public static String jpegExtension = ".JPEG";

    public static void setCurrentFolder(String folder) {
        currentFolder = folder;
    }
    
    public static void setPermitted(boolean permitted){
        AppState.permitted = permitted;
    }

    public static int selectedIndex = 0;

    private static Map<Integer, String> genres;
    
    /**
     * Maps a genre number to its name from a fixed table covering 0 to 147; for example,
     * getGenreName(17) returns "Rock". Any other position, including a negative one, returns null
     * because the map has no such key.
     */
    public static String getGenreName(int position){
        // The table is filled on the first call only; later calls reuse the same map.
        if (genres == null) {
            genres = new HashMap<>();
            genres.put(0, "Blues");
            genres.put(1, "Classic Rock");
            genres.put(2, "Country");
            genres.put(3, "Dance");
            genres.put(4, "Disco");
            genres.put(5, "Funk");
            genres.put(6, "Grunge");
            genres.put(7, "Hip-Hop");
            genres.put(8, "Jazz");
            genres.put(9, "Metal");
            genres.put(10, "New Age");
            genres.put(11, "Oldies");
            genres.put(12, "Other");
            genres.put(13, "Pop");
            genres.put(14, "R&B");
            genres.put(15, "Rap");
            genres.put(16, "Reggae");
            genres.put(17, "Rock");
            genres.put(18, "Techno");
            genres.put(19, "Industrial");
            genres.put(20, "Alternative");
            genres.put(21, "Ska");
            genres.put(22, "Death Metal");
            genres.put(23, "Pranks");
            genres.put(24, "Soundtrack");
            genres.put(25, "Euro-Techno");
            genres.put(26, "Ambient");
            genres.put(27, "Trip-Hop");
            genres.put(28, "Vocal");
            genres.put(29, "Jazz+Funk");
            genres.put(30, "Fusion");
            genres.put(31, "Trance");
            genres.put(32, "Classical");
            genres.put(33, "Instrumental");
            genres.put(34, "Acid");
            genres.put(35, "House");
            genres.put(36, "Game");
            genres.put(37, "Sound Clip");
            genres.put(38, "Gospel");
            genres.put(39, "Noise");
            genres.put(40, "Alternative Rock");
            genres.put(41, "Bass");
            genres.put(42, "Soul");
            genres.put(43, "Punk");
            genres.put(44, "Space");
            genres.put(45, "Meditative");
            genres.put(46, "Instrumental Pop");
            genres.put(47, "Instrumental Rock");
            genres.put(48, "Ethnic");
            genres.put(49, "Gothic");
            genres.put(50, "Darkwave");
            genres.put(51, "Techno-Industrial");
            genres.put(52, "Electronic");
            genres.put(53, "Pop-Folk");
            genres.put(54, "Eurodance");
            genres.put(55, "Dream");
            genres.put(56, "Southern Rock");
            genres.put(57, "Comedy");
            genres.put(58, "Cult");
            genres.put(59, "Gangsta");
            genres.put(60, "Top 40");
            genres.put(61, "Christian Rap");
            genres.put(62, "Pop/Funk");
            genres.put(63, "Jungle");
            genres.put(64, "Native US");
            genres.put(65, "Cabaret");
            genres.put(66, "New Wave");
            genres.put(67, "Psychadelic");
            genres.put(68, "Rave");
            genres.put(69, "Showtunes");
            genres.put(70, "Trailer");
            genres.put(71, "Lo-Fi");
            genres.put(72, "Tribal");
            genres.put(73, "Acid Punk");
            genres.put(74, "Acid Jazz");
            genres.put(75, "Polka");
            genres.put(76, "Retro");
            genres.put(77, "Musical");
            genres.put(78, "Rock & Roll");
            genres.put(79, "Hard Rock");
            genres.put(80, "Folk");
            genres.put(81, "Folk-Rock");
            genres.put(82, "National Folk");
            genres.put(83, "Swing");
            genres.put(84, "Fast Fusion");
            genres.put(85, "Bebob");
            genres.put(86, "Latin");
            genres.put(87, "Revival");
            genres.put(88, "Celtic");
            genres.put(89, "Bluegrass");
            genres.put(90, "Avantgarde");
            genres.put(91, "Gothic Rock");
            genres.put(92, "Progressive Rock");
            genres.put(93, "Psychedelic Rock");
            genres.put(94, "Symphonic Rock");
            genres.put(95, "Slow Rock");
            genres.put(96, "Big Band");
            genres.put(97, "Chorus");
            genres.put(98, "Easy Listening");
            genres.put(99, "Acoustic");
            genres.put(100, "Humour");
            genres.put(101, "Speech");
            genres.put(102, "Chanson");
            genres.put(103, "Opera");
            genres.put(104, "Chamber Music");
            genres.put(105, "Sonata");
            genres.put(106, "Symphony");
            genres.put(107, "Booty Bass");
            genres.put(108, "Primus");
            genres.put(109, "Porn Groove");
            genres.put(110, "Satire");
            genres.put(111, "Slow Jam");
            genres.put(112, "Club");
            genres.put(113, "Tango");
            genres.put(114, "Samba");
            genres.put(115, "Folklore");
            genres.put(116, "Ballad");
            genres.put(117, "Power Ballad");
            genres.put(118, "Rhythmic Soul");
            genres.put(119, "Freestyle");
            genres.put(120, "Duet");
            genres.put(121, "Punk Rock");
            genres.put(122, "Drum Solo");
            genres.put(123, "Acapella");
            genres.put(124, "Euro-House");
            genres.put(125, "Dance Hall");
            genres.put(126, "Goa");
            genres.put(127, "Drum & Bass");
            genres.put(128, "Club - House");
            genres.put(129, "Hardcore");
            genres.put(130, "Terror");
            genres.put(131, "Indie");
            genres.put(132, "BritPop");
            genres.put(133, "Negerpunk");
            genres.put(134, "Polsk Punk");
            genres.put(135, "Beat");
            genres.put(136, "Christian Gangsta Rap");
            genres.put(137, "Heavy Metal");
            genres.put(138, "Black Metal");
            genres.put(139, "Crossover");
            genres.put(140, "Contemporary Christian");
            genres.put(141, "Christian Rock");
            genres.put(142, "Merengue");
            genres.put(143, "Salsa");
            genres.put(144, "Thrash Metal");
            genres.put(145, "Anime");
            genres.put(146, "JPop");
            genres.put(147, "Synthpop");
        }

        return genres.get(position);
    }

}
