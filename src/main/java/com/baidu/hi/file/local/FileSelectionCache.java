/*
 * Process-wide singleton holding the state of one file-selection session: a stack of browsed
 * paths, a list of selected paths, a running byte total, and selected photos keyed by their path.
 * The path stack and the selected-path list are each guarded by locking on the list itself, while
 * totalSize and the photo map are read and written without a lock. The byte total is not linked to
 * the path list, so callers keep the two in step by pairing addSelectedPath with addTotalSize and
 * the removals likewise. clear resets all four parts.
 */
package com.baidu.hi.file.local;

import com.baidu.hi.entity.Photo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 文件选择时缓存控制  包括路径栈、已经选择的路径及路径下文件总大小
 *
 */
public class FileSelectionCache {
    private static volatile FileSelectionCache instance = null;

    /**
     * The end of the list is the top; index 0 is the first path pushed. Example: after pushing
     * "/a" then "/a/b", topPath gives "/a/b" and bottomPath gives "/a".
     */
    private final List<String> pathStack = new ArrayList<>(); //路径栈

    private long totalSize = 0; //选择的文件总大小
    private final List<String> selectedPaths = new ArrayList<>(); //已经选择的路径
    private final Map<String, Photo> selectedPhotos = new HashMap<>();
    private FileSelectionCache() {
        //do nothing
    }

    /**
     * Double-checked locking; the volatile field ensures a thread skipping the lock sees a fully
     * built instance.
     */
    public static FileSelectionCache getInstance() {
        if (instance == null) {
            synchronized (FileSelectionCache.class) {
                if (instance == null) {
                    instance = new FileSelectionCache();
                }
            }
        }
        return instance;
    }

    /**
     * 出栈
     */
    public void popPath() {
        // Popping an empty stack does nothing.
        synchronized (pathStack) {
            if (!pathStack.isEmpty()) {
                pathStack.remove(pathStack.size() - 1);
            }
        }

    }

    /**
     * Returns null when the stack is empty; topPathOrDefault returns the caller's default instead.
     */
    public String topPath() {
        String result = null;
        synchronized (pathStack) {
            if (!pathStack.isEmpty()) {
                result = pathStack.get(pathStack.size() - 1);
            }
        }
        return result;
    }

    public String bottomPath() {
        String result = null;
        synchronized (pathStack) {
            if (!pathStack.isEmpty()) {
                result = pathStack.get(0);
            }
        }
        return result;
    }

    public void pushPath(String path) {
        synchronized (pathStack) {
            pathStack.add(path);
        }
    }


    public boolean isPathStackEmpty() {
        synchronized (pathStack) {
            return pathStack.isEmpty();
        }

    }

    public String topPathOrDefault(String defaultPath) {
        synchronized (pathStack) {
            if (pathStack.size() != 0) {
                return pathStack.get(pathStack.size() - 1);
            } else {
                return defaultPath;
            }
        }

    }

    public String bottomPathOrDefault(String defaultPath) {
        synchronized (pathStack) {
            if (pathStack.size() != 0) {
                return pathStack.get(0);
            } else {
                return defaultPath;
            }
        }

    }


    /**
     * Returns a copy made under the lock, so callers can iterate it without holding the lock and
     * changes to it do not reach the cache.
     */
    public List<String> getSelectedPaths() {
        synchronized (selectedPaths) {
            return new ArrayList<>(selectedPaths);
        }
    }

    /**
     * Nothing stops the same path being added twice; removeSelectedPath then removes one
     * occurrence per call.
     */
    public void addSelectedPath(String path) {
        synchronized (selectedPaths) {
            selectedPaths.add(path);
        }
    }

    public int getSelectedPathCount() {
        synchronized (selectedPaths) {
            return selectedPaths.size();
        }

    }

    public boolean isPathSelected(String path) {
        synchronized (selectedPaths) {
            return selectedPaths.contains(path);
        }

    }

    public boolean removeSelectedPath(String path) {
        synchronized (selectedPaths) {
            return selectedPaths.remove(path);
        }
    }

    public boolean isSelectionEmpty() {
        synchronized (selectedPaths) {
            return selectedPaths.isEmpty();
        }
    }
    public long getTotalSize() {
        return totalSize;
    }

    /**
     * No check keeps the total at or above zero, so subtracting more than was added makes it
     * negative.
     */
    public void addTotalSize(long size) {
        totalSize = totalSize + size;
    }
    public void subtractTotalSize(long size) {
        totalSize = totalSize - size;
    }

    /**
     * 得到所有选中的照片
     */
    public List<Photo> getSelectedPhotos() {
        // The copy follows HashMap order, which is not the order photos were added.
        return new ArrayList<>(selectedPhotos.values());
    }

    public void addSelectedPhoto(Photo photo) {
        // Keyed by photoPath, so adding a second Photo with the same path replaces the first;
        // photo must be non-null here, unlike in removeSelectedPhoto.
        selectedPhotos.put(photo.photoPath, photo);
    }

    public void removeSelectedPhoto(Photo photo) {
        if (photo != null) {
            selectedPhotos.remove(photo.photoPath);
        }
    }

    public int getSelectedPhotoCount() {
        return selectedPhotos.size();
    }

    public void clearSelectedPhotos() {
        selectedPhotos.clear();
    }

    public void clear() {
        synchronized (pathStack) {
            pathStack.clear();
        }
        synchronized (selectedPaths) {
            selectedPaths.clear();
        }
        selectedPhotos.clear();
        totalSize = 0;
    }
}
