/*
 * Holds a list of closed-caption formats and one TrackSink slot per format. createTracks fills the
 * slots: for each format it takes a fresh id from the TrackIdSource, asks the TrackSinkProvider
 * for a track of type 3, checks the MIME type and sets a format copied from the source.
 * readCaptionSample checks a sample's header and hands the rest of the bytes, with the filled
 * track array, to CaptionDataReader.
 */
package unnamed;

import java.util.List;

public final class CaptionTrackGroup {
    public final int type;
    public final List formats;
    /**
     * Same length as formats; entries stay null until createTracks stores each sink at its
     * format's index.
     */
    public final TrackSink[] tracks;

    public CaptionTrackGroup(int i, List list) {
        this.type = i;
        switch (i) {
            case 1:
                this.formats = list;
                this.tracks = new TrackSink[list.size()];
                return;
            default:
                this.formats = list;
                this.tracks = new TrackSink[list.size()];
                return;
        }
    }

    public void readCaptionSample(long time, ParsableBytes data) {
        // Nine bytes cover the two 4-byte ints and the one type byte read below; shorter samples
        // are dropped without reading anything.
        if (data.bytesLeft() < 9) {
            return;
        }
        // Expects start code 0x1B2, identifier "GA94" and user data type 3
        int startCode = data.readInt();
        int identifier = data.readInt();
        int dataType = data.readUnsignedByte();
        if (startCode != 434 || identifier != 1195456820 || dataType != 3) {
            return;
        }
        CaptionDataReader.consume(time, data, this.tracks);
    }

    public final void createTracks(TrackSinkProvider provider, TrackIdSource idSource) {
        switch (this.type) {
            case 0:
                // Keeps the format's own id when it has one
                for (int i = 0; i < this.tracks.length; i++) {
                    // A new id is generated for every format before trackId is read, so each
                    // caption format gets a separate track.
                    idSource.generateNewId();
                    idSource.checkGenerated();
                    TrackSink track = provider.track(idSource.trackId, 3);
                    TrackFormat format = (TrackFormat) this.formats.get(i);
                    String mimeType = format.mimeType;
                    // Only the CEA-608 and CEA-708 caption MIME types pass this argument check,
                    // and the message carries the rejected type.
                    Closeables.checkArgument("application/cea-608".equals(mimeType) || "application/cea-708".equals(mimeType), "Invalid closed caption MIME type provided: " + mimeType);
                    String formatId = format.id;
                    if (formatId == null) {
                        idSource.checkGenerated();
                        formatId = idSource.formatId;
                    }
                    // Only id, MIME type, selection flags, language, accessibility channel and
                    // initialization data are copied into the new format.
                    TrackFormatBuilder builder = new TrackFormatBuilder();
                    builder.id = formatId;
                    builder.mimeType = mimeType;
                    builder.selectionFlags = format.selectionFlags;
                    builder.language = format.language;
                    builder.accessibilityChannel = format.accessibilityChannel;
                    builder.initializationData = format.initializationData;
                    track.format(new TrackFormat(builder));
                    this.tracks[i] = track;
                }
                return;
            default:
                for (int i = 0; i < this.tracks.length; i++) {
                    idSource.generateNewId();
                    idSource.checkGenerated();
                    TrackSink track = provider.track(idSource.trackId, 3);
                    TrackFormat format = (TrackFormat) this.formats.get(i);
                    String mimeType = format.mimeType;
                    Closeables.checkArgument("application/cea-608".equals(mimeType) || "application/cea-708".equals(mimeType), "Invalid closed caption MIME type provided: " + mimeType);
                    TrackFormatBuilder builder = new TrackFormatBuilder();
                    // Unlike type 0, the format's own id is ignored here and the generated
                    // formatId is always used.
                    idSource.checkGenerated();
                    builder.id = idSource.formatId;
                    builder.mimeType = mimeType;
                    builder.selectionFlags = format.selectionFlags;
                    builder.language = format.language;
                    builder.accessibilityChannel = format.accessibilityChannel;
                    builder.initializationData = format.initializationData;
                    track.format(new TrackFormat(builder));
                    this.tracks[i] = track;
                }
                return;
        }
    }
}
