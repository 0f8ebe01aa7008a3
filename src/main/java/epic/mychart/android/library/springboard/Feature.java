package epic.mychart.android.library.springboard;

import android.os.Parcel;

/**
 * The base of a springboard tile: a title and a badge number. Subclasses supply the icon and the
 * intent.
 */
abstract class Feature implements IFeature
{
    private String _title;
    private int _badgeNum;

    Feature(String title, int badgeNum)
    {
        _title = title;
        _badgeNum = badgeNum;
    }

    /**
     * Reads the title, then the badge number, in the order writeToParcel writes them.
     */
    Feature(Parcel in)
    {
        _title = in.readString();
        _badgeNum = in.readInt();
    }

    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(_title);
        dest.writeInt(_badgeNum);
    }

    @Override
    public String getTitle()
    {
        return _title;
    }

    public void setTitle(String title)
    {
        _title = title;
    }

    @Override
    public int getBadgeNum()
    {
        return _badgeNum;
    }

    public void setBadgeNum(int badgeNum)
    {
        _badgeNum = badgeNum;
    }
}
