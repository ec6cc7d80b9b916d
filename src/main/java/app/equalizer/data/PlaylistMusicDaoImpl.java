/*
 * Reads and writes playlist membership rows through Room. Each row carries a playlist id, a file
 * id and a position. The two insertion adapters differ only in their conflict policy. Queries
 * either return LiveData that re-runs whenever the named tables change, or run blocking on the
 * caller's thread. Every write first calls assertNotSuspendingTransaction and then wraps its
 * statement in a transaction.
 */
package app.equalizer.data;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import android.database.Cursor;

import androidx.lifecycle.LiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room DAO for the playlist_music join table, mapping each row to a PlaylistEntry.
 */
public final class PlaylistMusicDaoImpl implements PlaylistEntryDao {
	private final RoomDatabase database;
	/**
	 * Uses OR ABORT, so a row that breaks a table constraint makes the statement throw instead of
	 * overwriting; insert uses this adapter.
	 */
	private final EntityInsertionAdapter<PlaylistEntry> insertionAdapter;
	/**
	 * Uses OR REPLACE, so a conflicting existing row is deleted and the new one written in its
	 * place; insertAll uses this adapter.
	 */
	private final EntityInsertionAdapter<PlaylistEntry> replaceAdapter;

	public PlaylistMusicDaoImpl(RoomDatabase database) {
		this.database = database;
		this.insertionAdapter = new EntityInsertionAdapter<PlaylistEntry>(database) {
			@Override
			public String createQuery() {
				return "INSERT OR ABORT INTO `playlist_music` (`playListId`,`musicFileId`,`position`) VALUES (?,?,?)";
			}

			@Override
			public void bind(SupportSQLiteStatement statement, PlaylistEntry entry) {
				// Bind indices 1 to 3 follow the column order written in createQuery.
				statement.bindLong(1, entry.playlistId);
				// A null file id is bound as SQL NULL, since binding a null string directly is not
				// allowed.
				if (entry.musicFileId == null) {
					statement.bindNull(2);
				} else {
					statement.bindString(2, entry.musicFileId);
				}
				statement.bindLong(3, entry.position);
			}
		};
		this.replaceAdapter = new EntityInsertionAdapter<PlaylistEntry>(database) {
			@Override
			public String createQuery() {
				return "INSERT OR REPLACE INTO `playlist_music` (`playListId`,`musicFileId`,`position`) VALUES (?,?,?)";
			}

			@Override
			public void bind(SupportSQLiteStatement statement, PlaylistEntry entry) {
				// Binds exactly as insertionAdapter does; only the SQL conflict clause differs.
				statement.bindLong(1, entry.playlistId);
				if (entry.musicFileId == null) {
					statement.bindNull(2);
				} else {
					statement.bindString(2, entry.musicFileId);
				}
				statement.bindLong(3, entry.position);
			}
		};

	}

	public static List<Class<?>> getEmptyClassList() {
		return Collections.emptyList();
	}

	@Override
	public LiveData<List<PlaylistEntry>> getAll() {
		final String _sql = "SELECT * FROM playlist_music";
		// The pooled query is taken with zero arguments and kept for the life of the LiveData,
		// since every re-run of call reuses it.
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
		// Room re-runs call whenever playlist_music is invalidated; false means the query runs
		// outside a transaction.
		return database.getInvalidationTracker().createLiveData(new String[]{"playlist_music"}, false, new Callable<List<PlaylistEntry>>() {
			@Override
			public List<PlaylistEntry> call() throws Exception {
				Cursor _cursor = DBUtil.query(database, _statement, false, null);
				try {
					// Columns are looked up by name, throwing if one is absent, so the column
					// order of SELECT * does not matter.
					final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playListId");
					final int _cursorIndexOfMusicFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "musicFileId");
					final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
					final List<PlaylistEntry> _result = new ArrayList<>(_cursor.getCount());
					while (_cursor.moveToNext()) {
						final PlaylistEntry _item;
						final String _tmpMusicFileId;
						if (_cursor.isNull(_cursorIndexOfMusicFileId)) {
							_tmpMusicFileId = null;
						} else {
							_tmpMusicFileId = _cursor.getString(_cursorIndexOfMusicFileId);
						}
						// Position is not a constructor argument, so it is assigned after the
						// entry is built.
						_item = new PlaylistEntry(_cursor.getLong(_cursorIndexOfPlaylistId), _tmpMusicFileId);
						_item.position = _cursor.getInt(_cursorIndexOfPosition);
						_result.add(_item);
					}
					return _result;
				} finally {
					_cursor.close();
				}
			}

			// The statement is returned to the pool only when this callable is garbage-collected,
			// because it must stay valid for every re-query.
			@Override
			protected void finalize() {
				_statement.release();
			}
		});
	}

	@Override
	public void insertAll(List<PlaylistEntry> entries) {
		// Blocking writes are refused inside a suspending transaction.
		database.assertNotSuspendingTransaction();
		// If any entry throws, setTransactionSuccessful is skipped and endTransaction rolls back
		// the whole list.
		database.beginTransaction();
		try {
			replaceAdapter.insert(entries);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	@Override
	public void insert(List<PlaylistEntry> entries) {
		database.assertNotSuspendingTransaction();
		database.beginTransaction();
		try {
			// With OR ABORT, one duplicate in the list throws, and the rows already inserted from
			// the same call are rolled back.
			insertionAdapter.insert(entries);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	@Override
	public int getLastPosition(long playlistId) {
		// Positions 0, 1 and 4 in the playlist give 4; an empty playlist and one whose highest
		// position is 0 both give 0.
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT MAX(position) FROM playlist_music WHERE playListId=?", 1);
		_statement.bindLong(1, playlistId);
		database.assertNotSuspendingTransaction();
		final Cursor _cursor = DBUtil.query(database, _statement, false, null);
		try {
			// MAX over no rows is NULL, which getInt reads as 0.
			return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
		} finally {
			_cursor.close();
			// Unlike the LiveData queries, this statement is released at once, because nothing
			// holds it after the read.
			_statement.release();
		}
	}

	@Override
	public LiveData<List<TrackEntry>> getPlaylistTracks(long playlistId) {
		// The inner join drops any entry whose file has no matching music_playback_history row,
		// and the result is ordered by the entry's position.
		final String _sql = "SELECT music_playback_history.* FROM music_playback_history INNER JOIN playlist_music ON " +
				"music_playback_history.fileId = playlist_music.musicFileId WHERE playlist_music.playListId=? ORDER BY position ASC";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
		_statement.bindLong(1, playlistId);
		// Both joined tables are observed, so a change to a track's history or to playlist
		// membership re-runs the query.
		return database.getInvalidationTracker().createLiveData(new String[]{"music_playback_history", "playlist_music"}, false, new Callable<List<TrackEntry>>() {
			@Override
			public List<TrackEntry> call() throws Exception {
				Cursor _cursor = DBUtil.query(database, _statement, false, null);
				try {
					final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "fileId");
					final int _cursorIndexOfTimesPlayed = CursorUtil.getColumnIndexOrThrow(_cursor, "timesPlayed");
					final int _cursorIndexOfIsFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "isFavorite");
					final int _cursorIndexOfLastTimePlayed = CursorUtil.getColumnIndexOrThrow(_cursor, "lastTimePlayed");
					final int _cursorIndexOfPlayBackPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "playBackPosition");
					final int _cursorIndexOfPreferredAlbumArtUri = CursorUtil.getColumnIndexOrThrow(_cursor, "preferredAlbumArtUri");
					final List<TrackEntry> _result = new ArrayList<>(_cursor.getCount());
					while (_cursor.moveToNext()) {
						final TrackEntry _item;
						final String _tmpFileId;
						if (_cursor.isNull(_cursorIndexOfFileId)) {
							_tmpFileId = null;
						} else {
							_tmpFileId = _cursor.getString(_cursorIndexOfFileId);
						}
						_item = new TrackEntry(_tmpFileId);
						_item.timesPlayed = _cursor.getInt(_cursorIndexOfTimesPlayed);
						// The flag is stored as an integer, and any non-zero value reads as true.
						_item.favorite = _cursor.getInt(_cursorIndexOfIsFavorite) != 0;
						final Long _tmpLastTimePlayed;
						if (_cursor.isNull(_cursorIndexOfLastTimePlayed)) {
							_tmpLastTimePlayed = null;
						} else {
							_tmpLastTimePlayed = _cursor.getLong(_cursorIndexOfLastTimePlayed);
						}
						// A SQL NULL reaches DateConverter.toDate as a null Long.
						_item.lastTimePlayed = DateConverter.toDate(_tmpLastTimePlayed);
						_item.playbackPosition = _cursor.getLong(_cursorIndexOfPlayBackPosition);
						if (_cursor.isNull(_cursorIndexOfPreferredAlbumArtUri)) {
							_item.preferredAlbumArtUri = null;
						} else {
							_item.preferredAlbumArtUri = _cursor.getString(_cursorIndexOfPreferredAlbumArtUri);
						}
						_result.add(_item);
					}
					return _result;
				} finally {
					_cursor.close();
				}
			}

			@Override
			protected void finalize() {
				_statement.release();
			}
		});
	}

	@Override
	public int removeFiles(long playlistId, List<String> fileIds) {
		database.assertNotSuspendingTransaction();
		// The SQL is built per call because the number of placeholders follows the list size;
		// three ids give "DELETE FROM playlist_music WHERE playListId=? AND musicFileId
		// IN(?,?,?)".
		StringBuilder _stringBuilder = StringUtil.newStringBuilder();
		_stringBuilder.append("DELETE FROM playlist_music WHERE playListId=");
		_stringBuilder.append("?");
		_stringBuilder.append(" AND musicFileId IN(");
		final int _inputSize = fileIds.size();
		StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
		_stringBuilder.append(")");
		final String _sql = _stringBuilder.toString();
		final SupportSQLiteStatement _stmt = database.compileStatement(_sql);
		_stmt.bindLong(1, playlistId);
		// Index 1 holds the playlist id, so the file ids take indices 2 onward; three ids bind at
		// 2, 3 and 4.
		int _argIndex = 2;
		for (String _item : fileIds) {
			// A null id is bound as NULL, and since nothing compares equal to NULL in IN, it
			// deletes no row.
			if (_item == null) {
				_stmt.bindNull(_argIndex);
			} else {
				_stmt.bindString(_argIndex, _item);
			}
			_argIndex++;
		}
		database.beginTransaction();
		try {
			// The returned count is the number of rows deleted.
			final int _result = _stmt.executeUpdateDelete();
			database.setTransactionSuccessful();
			return _result;
		} finally {
			database.endTransaction();
		}
	}
}
