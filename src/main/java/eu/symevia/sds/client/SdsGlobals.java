package eu.symevia.sds.client;

import eu.symevia.sds.client.SdsConstants.FileFilter;
import eu.symevia.sds.client.SdsConstants.SortMethod;

/**
 * Values shared by all screens while the app runs. They are not stored.
 */
public class SdsGlobals {

    private SortMethod mSortMethod = SortMethod.NAME;
    private FileFilter mFileFilter = FileFilter.NONE;

    public SortMethod getSortMethod() {
        return mSortMethod;
    }

    public void setSortMethod(SortMethod sortMethod) {
        mSortMethod = sortMethod;
    }

    public FileFilter getFileFilter() {
        return mFileFilter;
    }

    public void setFileFilter(FileFilter fileFilter) {
        mFileFilter = fileFilter;
    }
}
