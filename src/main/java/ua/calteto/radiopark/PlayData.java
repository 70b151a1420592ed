package ua.calteto.radiopark;

import android.os.Parcel;
import android.os.Parcelable;

public class PlayData implements Parcelable {
    public String url;
    public String metadataCharEnc;
    public int bitrate;

    public PlayData(String url, String metadataCharEnc, int bitrate) {
        this.url = url;
        this.metadataCharEnc = metadataCharEnc;
        this.bitrate = bitrate;
    }

    protected PlayData(Parcel in) {
        url = in.readString();
        metadataCharEnc = in.readString();
        bitrate = in.readInt();
    }

    public static final Creator<PlayData> CREATOR = new Creator<PlayData>() {
        @Override
        public PlayData createFromParcel(Parcel in) {
            return new PlayData(in);
        }

        @Override
        public PlayData[] newArray(int size) {
            return new PlayData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(metadataCharEnc);
        dest.writeInt(bitrate);
    }
}
