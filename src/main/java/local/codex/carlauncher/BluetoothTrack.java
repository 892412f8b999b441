package local.codex.carlauncher;

import java.text.Normalizer;

/** Tracks vendor Bluetooth metadata and detects players that send lyrics in the title field. */
final class BluetoothTrack {
  String rawTitle = "", rawArtist = "", album = "", song = "", artist = "", lyric = "";
  private boolean lyricMode;

  /** @return true when the metadata describes a different track than before. */
  boolean update(String[] metadata, long position) {
    String rawSong = field(metadata, 0), rawArtistField = field(metadata, 1), rawAlbum = field(metadata, 2);
    if (rawSong.isEmpty()) return false;
    boolean variedArtistOrAlbum = !rawArtist.equals(rawArtistField) || !album.equals(rawAlbum);
    // A title change with the same artist and album, more than 5000 ms into playback, also counts
    // as a lyric feed.
    boolean staleLyricField = !rawTitle.isEmpty() && !variedArtistOrAlbum && !rawTitle.equals(rawSong) && position > 5000;
    boolean reset = variedArtistOrAlbum || (!lyricMode && !rawTitle.equals(rawSong));
    if (variedArtistOrAlbum) lyricMode = false;
    if (!lyricMode) {
      int split = rawArtistField.lastIndexOf('-');
      if (split > 0 && split < rawArtistField.length() - 1) {
        // An earlier '-' wins if the text before it matches the title or album. For example, with
        // artist field "Song-Art-ist" and title "Song", this gives song "Song" and artist
        // "Art-ist".
        for (int next = rawArtistField.indexOf('-', 1); next < split; next = rawArtistField.indexOf('-', next + 1))
          if (same(rawArtistField.substring(0, next), rawSong) || same(rawArtistField.substring(0, next), rawAlbum)) { split = next; break; }
        String song = rawArtistField.substring(0, split).trim();
        if (staleLyricField || same(song, rawSong) || same(song, rawAlbum) || same(rawArtistField, rawSong)) {
          lyricMode = true;
          this.song = song;
          artist = rawArtistField.substring(split + 1).trim();
        }
      }
    }
    rawTitle = rawSong;
    rawArtist = rawArtistField;
    album = rawAlbum;
    if (!lyricMode) { song = rawSong; artist = rawArtistField; }
    // A lyric is shown only in lyric mode, and only when the title is not just the song name or
    // the whole artist field.
    lyric = !lyricMode || same(rawSong, song) || same(rawSong, rawArtistField) ? "" : rawSong;
    return reset;
  }

  /** Checks whether the given title, artist and album belong to the current track. */
  boolean matches(String remoteSong, String remoteArtist, String remoteAlbum) {
    // In lyric mode the title changes every line, so an equal non-empty artist identifies the
    // track. A null or empty remote artist or album matches anything.
    return !rawTitle.isEmpty() && (rawTitle.equals(remoteSong) || (lyricMode && !rawArtist.isEmpty() && rawArtist.equals(remoteArtist)))
        && (remoteArtist == null || remoteArtist.isEmpty() || rawArtist.equals(remoteArtist))
        && (remoteAlbum == null || remoteAlbum.isEmpty() || album.equals(remoteAlbum));
  }

  /** Forgets the current track. */
  void clear() { rawTitle = rawArtist = album = song = artist = lyric = ""; lyricMode = false; }

  private static String field(String[] values, int index) {
    if (values == null || values.length <= index || values[index] == null) return "";
    return values[index].trim();
  }

  /**
   * Compares after NFKC normalization, removing ASCII spaces and ignoring case. For example,
   * full-width "Ｓｏｎｇ A" equals "songa".
   */
  private static boolean same(String first, String second) {
    return Normalizer.normalize(first, Normalizer.Form.NFKC).replace(" ", "").equalsIgnoreCase(Normalizer.normalize(second, Normalizer.Form.NFKC).replace(" ", ""));
  }
}
