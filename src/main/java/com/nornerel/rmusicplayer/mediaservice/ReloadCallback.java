/*
 * Edit callback holding the manager, passed to playlist row replacement; it overrides nothing.
 */
package com.nornerel.rmusicplayer.mediaservice;

import app.media.MediaEditor;

class ReloadCallback extends MediaEditor.EditCallback
{
    final MusicLibraryManager manager;

    ReloadCallback(MusicLibraryManager manager)
    {
        this.manager = manager;
    }
}
