/*
 * Turns the directory categories loaded by the parent view model into DirectoryGroups. It watches
 * the parent's playlists LiveData through a MediatorLiveData that is built on the first request.
 */
package viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import com.eldetor.wearcastslibrary.FeedGroup;

import core.DirectoryGroup;

import java.util.ArrayList;
import java.util.List;

/** The watch's podcast directory (WearDirectoryActivity): the categories PlaylistsViewModel loads, as DirectoryGroups. */
public class DirectoryViewModel extends PlaylistsViewModel {
    private MediatorLiveData<List<DirectoryGroup>> directories;

    public DirectoryViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<List<DirectoryGroup>> getDirectories() {
        // The mediator is built only once, so repeat calls share it and the source is added only
        // once. Adding the same source twice would throw.
        if (directories == null) {
            directories = new MediatorLiveData<>();
            // Each new category list rebuilds the whole DirectoryGroup list in the same order, one
            // group per FeedGroup.
            directories.addSource(getPlaylists(), groups -> {
                List<DirectoryGroup> list = new ArrayList<>();
                for (FeedGroup group : groups)
                    list.add(new DirectoryGroup(group));
                directories.setValue(list);
            });
        }
        return directories;
    }
}
