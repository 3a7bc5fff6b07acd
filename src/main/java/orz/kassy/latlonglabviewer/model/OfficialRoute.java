/*
 * Holds one route entry as four public final strings fixed by the constructor, so an instance does
 * not change after it is built.
 */
package orz.kassy.latlonglabviewer.model;

/**
 * One entry of the official route list.
 */
public class OfficialRoute {
  public final String title;

  public final String date;

  public final String imageUrl;

  public final String url;

  public OfficialRoute(String title, String date, String imageUrl, String url) {
    this.title = title;
    this.date = date;
    this.imageUrl = imageUrl;
    this.url = url;
  }
}
