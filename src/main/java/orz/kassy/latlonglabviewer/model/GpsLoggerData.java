/*
 * Holds one GPS log record in public fields that the constructor sets once.
 */
package orz.kassy.latlonglabviewer.model;

public class GpsLoggerData {
  public long mId;

  public long mDate;

  public String mLogFile;

  public int mRecording;

  public String mAttachFile;

  public String mLogTitle;

  /**
   * Arguments arrive in a different order from the fields: path fills mLogFile and waypoint fills
   * mAttachFile.
   */
  public GpsLoggerData(long id, String logTitle, long recordDate,
                       String path, String waypoint, int isRecording) {
    mId = id;
    mDate = recordDate;
    mLogFile = path;
    mRecording = isRecording;
    mAttachFile = waypoint;
    mLogTitle = logTitle;
  }

}
