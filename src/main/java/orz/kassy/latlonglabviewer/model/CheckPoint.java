/*
 * Realm-stored check point on a map: a latitude/longitude pair, a title with two description
 * texts, icon and registration type codes, an int for the nearest point, creation and target
 * timestamps as longs, and the id of its route. Every member is a private field behind a plain
 * getter and setter, with nothing validated or derived.
 */
package orz.kassy.latlonglabviewer.model;

import io.realm.RealmObject;

public class CheckPoint extends RealmObject {
 private long mCreatedDate;   // 作成日時
 private int mIconType;					// アイコン種別
 private double mLatitude;			// 緯度
 private double mLongitude;		// 経度
 private int mNearestPoint;			// 最近傍点
 private String mSnippet;	// 説明文
 private String mSpareSnippet;		// 説明文
 private String mTitle;			// ラベル1
 private int mType;					// 登録種別
 private long mTargetDate;    // 予定日時
 /**
  * Ties the point to its route by a plain long id rather than by a Realm link.
  */
 private long mRouteId;        // 所属ルート

 /**
  * Realm creates instances through this public no-argument constructor when it reads rows, so it
  * must remain even if other constructors are added.
  */
 public CheckPoint() {
 }

 // ゲッタ&セッタ
 public long getCreatedDate() {
   return mCreatedDate;
 }

 public void setCreatedDate(long createdDate) {
   mCreatedDate = createdDate;
 }

 public int getNearestPoint() {
   return mNearestPoint;
 }

 public void setNearestPoint(int nearestPoint) {
   mNearestPoint = nearestPoint;
 }

 public long getTargetDate() {
   return mTargetDate;
 }

 public void setTargetDate(long targetDate) {
   mTargetDate = targetDate;
 }

 public long getRouteId() {
   return mRouteId;
 }

 public void setRouteId(long routeId) {
   mRouteId = routeId;
 }

 public double getLatitude() {
   return mLatitude;
 }

 public void setLatitude(double latitude) {
   mLatitude = latitude;
 }

 public double getLongitude() {
   return mLongitude;
 }

 public void setLongitude(double longitude) {
   mLongitude = longitude;
 }

 public String getTitle() {
   return mTitle;
 }

 public void setTitle(String title) {
   mTitle = title;
 }

 public String getSnippet() {
   return mSnippet;
 }

 public void setSnippet(String snippet) {
   mSnippet = snippet;
 }

 public String getSpareSnippet() {
   return mSpareSnippet;
 }

 public void setSpareSnippet(String spareSnippet) {
   mSpareSnippet = spareSnippet;
 }

 public int getType() {
   return mType;
 }

 public void setType(int type) {
   mType = type;
 }

 public int getIconType() {
   return mIconType;
 }

 public void setIconType(int iconType) {
   mIconType = iconType;
 }

}
