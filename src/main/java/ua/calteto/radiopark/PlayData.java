/*
 * Parcelable carrier of a stream URL, its metadata character encoding and its sample rate, so the
 * values can travel in an Intent or Bundle.
 */
package ua.calteto.radiopark;

import android.os.Parcel;
import android.os.Parcelable;

public class PlayData implements Parcelable {
    public String url;
    public String metadataCharEnc;
    public int sampleRate;

    public PlayData(String url, String metadataCharEnc, int sampleRate) {
        this.url = url;
        this.metadataCharEnc = metadataCharEnc;
        this.sampleRate = sampleRate;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them. Changing one order without the
     * other mixes up the values.
     */
    protected PlayData(Parcel in) {
        url = in.readString();
        metadataCharEnc = in.readString();
        sampleRate = in.readInt();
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
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(metadataCharEnc);
        dest.writeInt(sampleRate);
    }
}
