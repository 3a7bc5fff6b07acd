/*
 * Draws a route's elevation profile as a filled area under a line, with start and goal pins,
 * min/max elevation labels, a red line at the current point and blue touch lines or a shaded
 * range. setLatLngEleList stores the points and elevation range and turns cumulative distances
 * into DestPoint entries whose pixel x is fixed at draw time. onDraw caches the whole frame in
 * mCanvasBitmap, and drawGraph caches the static profile in mGraphBitmap, each rebuilt only when
 * its flag is set. Touch events record x positions; the first draw after a drag ends maps them
 * back to point indices and reports the range to the listener. Other helpers find the nearest
 * route point and sum remaining distances.
 */
package orz.kassy.latlonglabviewer.ui.part

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.location.Location
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View

import androidx.core.content.ContextCompat

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.SphericalUtil

import kotlin.math.abs

import orz.kassy.latlonglabviewer.LatLngEle
import orz.kassy.latlonglabviewer.R

class GraphView : View {

    /**
     * Whole-frame cache, rebuilt only when mDrawFlag is set; every onDraw copies it to the real
     * canvas.
     */
    private var mCanvasBitmap: Bitmap? = null
    /**
     * Static profile layer (fill, line, pins, labels), rebuilt only while mDrawBaseFlag is true,
     * which setLatLngEleList sets.
     */
    private var mGraphBitmap: Bitmap? = null
    private var mPaintGray: Paint? = null
    /**
     * Vertical range used by getY; equal values, including the initial 0 and 0, make drawGraph
     * return before drawing anything.
     */
    private var mMinEle = 0f
    private var mMaxEle = 0f

    private lateinit var mContext: Context

    private var mLatLngEleList: ArrayList<LatLngEle>? = null
    /**
     * mTouchX is the x at ACTION_DOWN; mTouchX2 is the latest x while moving, -1 right after a
     * down and 0 after clear, and only values above 0 count as a range.
     */
    private var mTouchX : Int = 0
    private var mTouchX2: Int = 0

    /**
     * Route index where the red current-position line is drawn.
     */
    private var mNearestPoint = 0

    /**
     * Set by drawBitmapOnCanvas from the pin's aspect ratio; getY uses it as a top margin so a pin
     * at the highest point stays inside the view.
     */
    private var mPinHeight: Int = 0

    /**
     * One entry per route point, built by calculateDistances, holding cumulative distance, its
     * fraction of the total and the pixel x.
     */
    private var mDestPointList: ArrayList<DestPoint>? = null
    /**
     * True only between ACTION_DOWN and ACTION_UP.
     */
    private var mTouchFlag = false
    /**
     * Elevation from the previous getY call, which getY uses to snap nearby values.
     */
    private var mPastEle = -100f

    /**
     * mDrawFlag rebuilds the frame cache, mDrawBaseFlag rebuilds the profile layer, and mDragFlag
     * marks a move whose range has not yet been reported.
     */
    private var mDrawFlag = true
    private var mDrawBaseFlag = true
    private var mDragFlag = false

    private var mListener : PointSelectListener? = null

    interface PointSelectListener {
        fun onPointSelected(latLng: LatLng)
        /**
         * length is in metres along the selected points, angle is the grade in percent, and bounds
         * is null when the points span no area in latitude or longitude.
         */
        fun onRangeSelected(latLngList: List<LatLng>, length: Double, angle: Double, bounds : LatLngBounds?)
    }

    constructor(context: Context) : super(context) {
        mContext = context
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        mContext = context
        init()
    }

    /**
     * Translucent gray fill for the panel behind the elevation labels.
     */
    fun init()
    {
        mPaintGray = Paint().apply {
            color = 0x22000000
            style = Paint.Style.FILL
        }
    }

    fun setPointSelectListener (listener: PointSelectListener)
    {
        this.mListener = listener
    }

    /**
     * Only marks the frame for rebuilding; nothing is redrawn until something invalidates the
     * view.
     */
    fun setDrawFlag()
    {
        mDrawFlag = true
    }

    /**
     * A new bitmap the size of the canvas is allocated on each rebuild, so the overlays are
     * redrawn from scratch over the cached profile.
     */
    override fun onDraw(canvas: Canvas) {
        Log.i(TAG, "onDraw ================================== ")
        if (mDrawFlag) {
            mCanvasBitmap = Bitmap.createBitmap(canvas.width, canvas.height, Bitmap.Config.ARGB_8888)
            drawGraph(Canvas(mCanvasBitmap!!))
            mDrawFlag = false
        }

        canvas.drawBitmap(mCanvasBitmap!!, 0f,0f,null)
    }

    /**
     * Builds the profile layer once per data set, then draws it plus the current-point and touch
     * overlays onto the given canvas. It also reports a finished drag range to the listener.
     */
    private fun drawGraph(canvas: Canvas) {
        if (mMinEle == mMaxEle) return //高度データなし
        if (mDrawBaseFlag) {

            Log.i(TAG, "  DrawGraph ================================== ")

            // This writes companion state shared by every GraphView; each drawing sets it anew.
            sPinWidth = if (width < 1400) PIN_WIDTH_MINI else PIN_WIDTH

            // Draw mono layer
            val textSizeBase = mContext.resources.getDimension(R.dimen.text_size_ele_map)

            // Space reserved on the right for the elevation labels
            val textSizeMap = textSizeBase.toInt() * 2
            // The profile goes into its own bitmap so later frames can reuse it without
            // recomputing paths.
            mGraphBitmap = Bitmap.createBitmap(canvas.width, canvas.height, Bitmap.Config.ARGB_8888)
            val canvasMap = Canvas(mGraphBitmap!!)

            // Pixel x for every point must be fixed before any getX call, and it excludes the
            // label area on the right.
            calculateGraphX(canvas.width - textSizeMap)

            val paintLine = Paint().apply {
                color = ContextCompat.getColor(context, R.color.primary_myapp_bright)
                strokeWidth = 10f
                style = Paint.Style.STROKE
            }

            val paintLandPre = Paint().apply {
                color = ContextCompat.getColor(context, R.color.land_green)
                strokeWidth = 3f
                style = Paint.Style.FILL
            }

            val paintWaterPre = Paint().apply {
                color = 0x32169688
                style = Paint.Style.FILL
            }

            val paintText = Paint().apply {
                color = 0xff000000.toInt()
                style = Paint.Style.FILL
                strokeWidth = 1f
                textSize = textSizeBase
            }

            val startBmp = BitmapFactory.decodeResource(resources, R.drawable.startpin)
            // The start pin sits at x 0; since the first point's x is sPinWidth / 2, the pin is
            // centred on it. For example, a width of 64 gives x 32 and a pin spanning 0 to 64.
            val startEle: Float = mLatLngEleList!![0].ele

            drawBitmapOnCanvas(canvasMap, startBmp, startEle, 0)

            var x0 = 0
            var x1 = 0
            var y0 = 0
            var y1 = 0

            // The first strip runs flat from the left edge to the first point, filling the area
            // under the start pin.
            x0 = 0
            x1 = getX(canvasMap, 0)
            y0 = getY(canvasMap, mLatLngEleList!![0].ele)
            y1 = getY(canvasMap, mLatLngEleList!![0].ele)

            drawGraphLine(canvasMap, paintLine, paintLandPre, x0, x1, y0, y1)

            var i = 0

            val listLen = mLatLngEleList!!.size - 1
            // Each pair of neighbouring points yields a trapezoid filled down to the bottom edge.
            while (i < listLen) {

                x0 = getX(canvasMap, i)
                x1 = getX(canvasMap, i + 1)
                y0 = getY(canvasMap, mLatLngEleList!![i].ele)
                y1 = getY(canvasMap, mLatLngEleList!![i + 1].ele)

                val path = Path()
                path.moveTo(x0.toFloat(), y0.toFloat())
                path.lineTo(x1.toFloat(), y1.toFloat())
                path.lineTo(x1.toFloat(), canvasMap.height.toFloat())
                path.lineTo(x0.toFloat(), canvasMap.height.toFloat())
                canvasMap.drawPath(path, paintLandPre)
                i++
            }


            // The outline is drawn after all fills so it lies on top, and as one path through
            // every point.
            val path = Path()
            path.moveTo(getX(canvasMap, 0).toFloat(), getY(canvasMap, mLatLngEleList!![0].ele).toFloat())
            i = 0
            while (i < mLatLngEleList!!.size-1)
            {
                path.lineTo(getX(canvasMap, i+1).toFloat(), getY(canvasMap, mLatLngEleList!![i+1].ele).toFloat())
                i++
            }
            canvasMap.drawPath(path, paintLine)

            // The panel starts half a pin left of the label area so it sits behind the goal pin as
            // well.
            canvasMap.drawRect(
                (canvasMap.width - textSizeMap - sPinWidth / 2).toFloat(),
                0f,
                canvasMap.width.toFloat(),
                canvasMap.height.toFloat(),
                mPaintGray )

            val endBmp = BitmapFactory.decodeResource(resources, R.drawable.goalpin)

            // The last point's x is (W - sPinWidth) + sPinWidth / 2, where W is the width minus
            // the label space, so a pin drawn from W - sPinWidth is centred on it.
            drawBitmapOnCanvas(
                canvasMap, endBmp,
                mLatLngEleList!![mLatLngEleList!!.size - 1].ele,
                canvasMap.width - textSizeMap - sPinWidth
            )

            // Both labels are placed relative to a point 20 px from the right edge.
            val textMargin = canvasMap.width - 20 // Text right position(px)

            val y = getY(canvasMap, mMinEle)
            val yMax = getY(canvasMap, mMaxEle)

            // The shift grows with the digit count of the maximum. With a text size of 30 and a
            // maximum of 1500, labels start 75 px left of textMargin.
            val xText =
                if (mMaxEle > 1000) textSizeBase.toInt() * 5 / 2 else if (mMaxEle > 100) textSizeBase.toInt() * 4 / 2 else if (mMaxEle > 10) textSizeBase.toInt() * 3 / 2 else textSizeBase.toInt()

            canvasMap.drawText(mMinEle.toInt().toString() + "m", textMargin.toFloat() - xText, y.toFloat(), paintText)
            canvasMap.drawText(mMaxEle.toInt().toString() + "m", textMargin.toFloat() - xText, yMax.toFloat(), paintText)

            mDrawBaseFlag = false
        }

        // From here on, drawing happens every frame rebuild: the cached profile, then the
        // overlays.
        canvas.drawBitmap(mGraphBitmap!!, 0f,0f,null)

        Log.i(TAG, "  DrawRedLine ================================== ")

        // getX returns 0 for an index beyond the point list, so an out-of-range current point is
        // drawn at the left edge.
        if (mLatLngEleList != null && mLatLngEleList!!.size > 0) {
            // 現在位置 線表示
            run {
                val paintCurrent = Paint()
                paintCurrent.color = Color.argb(255, 255, 0, 0)
                paintCurrent.strokeWidth = 3f
                val x = getX(canvas, mNearestPoint)
                canvas.drawLine(
                    x.toFloat(),
                    0f,
                    x.toFloat(),
                    canvas.height.toFloat(),
                    paintCurrent )
            }
        }

        // タッチ位置表示
        if (mLatLngEleList != null) {
            // The blue line shows while the finger is down, and stays after release once a range
            // exists.
            if (mTouchFlag || mTouchX2 > 0) {
                val paintTouch = Paint()
                paintTouch.color = Color.argb(255, 0, 0, 255)
                paintTouch.strokeWidth = 3f
                canvas.drawLine(
                    mTouchX.toFloat(),
                    0f,
                    mTouchX.toFloat(),
                    canvas.height.toFloat(),
                    paintTouch )

                if (mTouchX2 > 0) {
                    val selectRectPaint = Paint()
                    selectRectPaint.color = 0x3C2196F3
                    // The shaded rectangle covers the span between the two x positions whatever
                    // the drag direction.
                    if (mTouchX2 > mTouchX) {
                        canvas.drawRect (
                            mTouchX.toFloat(),
                            0f,
                            mTouchX2.toFloat(),
                            canvas.height.toFloat(),
                            selectRectPaint
                        )
                    }else{
                        canvas.drawRect (
                            mTouchX2.toFloat(),
                            0f,
                            mTouchX.toFloat(),
                            canvas.height.toFloat(),
                            selectRectPaint
                        )
                    }

                    canvas.drawLine(
                        mTouchX.toFloat(),
                        0f,
                        mTouchX.toFloat(),
                        canvas.height.toFloat(),
                        paintTouch )

                    Log.i(TAG, "x2 : $mTouchX2")
                    canvas.drawLine(
                        mTouchX2.toFloat(),
                        0f,
                        mTouchX2.toFloat(),
                        canvas.height.toFloat(),
                        paintTouch )

                }
            }

            // Runs in the first rebuild after ACTION_UP that follows a move; clearing mDragFlag
            // here makes each drag report once.
            if (!mTouchFlag && mDragFlag) {
                val listPointStart :Int
                val listPointEnd : Int
                mDragFlag = false
                // The two x positions are ordered so the start index is not greater than the end
                // index.
                if (mTouchX < mTouchX2) {
                    listPointStart = getLatLngListPointFromViewX(canvas, mTouchX)
                    listPointEnd = getLatLngListPointFromViewX(canvas, mTouchX2)
                }else {
                    listPointStart = getLatLngListPointFromViewX(canvas, mTouchX2)
                    listPointEnd = getLatLngListPointFromViewX(canvas, mTouchX)

                }
                // When both ends map to the same index, nothing is reported.
                if (listPointStart < listPointEnd) {
                    val latLngList: MutableList<LatLng> = mutableListOf()
                    var south = Double.MAX_VALUE
                    var north = -Double.MAX_VALUE
                    var west = Double.MAX_VALUE
                    var east = -Double.MAX_VALUE
                    (listPointStart..listPointEnd).forEach {
                        val pushPoint = mLatLngEleList!![it].latLng
                        latLngList.add(pushPoint)
                        if (south > pushPoint.latitude) south = pushPoint.latitude
                        if (north < pushPoint.latitude) north = pushPoint.latitude
                        if (west > pushPoint.longitude) west = pushPoint.longitude
                        if (east < pushPoint.longitude) east = pushPoint.longitude
                    }
                    // Grade is rise times 100 over path length; a 50 m climb over 1000 m gives
                    // 5.0.
                    val distance = SphericalUtil.computeLength(latLngList)
                    // 傾斜角度再計算
                    val dx = distance
                    val dy = (mLatLngEleList!![listPointEnd].ele - mLatLngEleList!![listPointStart].ele).toDouble()
                    val angular = dy * 100 / dx
                    var bounds : LatLngBounds? = null
                    val sw = LatLng(south, west)
                    val ne = LatLng(north, east)
                    // LatLngBounds is built only when the box has extent in both axes.
                    if (sw != ne && north != south && east != west) {
                        bounds = LatLngBounds(sw, ne)
                    }
                    mListener?.onRangeSelected(latLngList, distance, angular, bounds)
                }

            }
        }

    }

    /**
     * Grade in percent from point i to i + 1, using the straight-line distance between them; the
     * last index gives 0.
     */
    private fun getAngular(i: Int): Double {
        val angular: Double
        if (i < mLatLngEleList!!.size-1) {
            val latLngEleSrc = mLatLngEleList!![i].latLng
            val latLngEleDest = mLatLngEleList!![i+1].latLng
            // 距離再計算
            val x = SphericalUtil.computeDistanceBetween(latLngEleSrc,latLngEleDest)
            val y = (mLatLngEleList!![i+1].ele - mLatLngEleList!![i].ele).toDouble()
            val h = y * 100 / x
            angular = h
            Log.i(TAG, "angular x:$x, y:$y, %:$h")
        } else {
            angular = 0.0
        }
        return angular
    }

    /**
     * Fills the trapezoid under one segment, then strokes the segment itself.
     */
    private fun drawGraphLine(canvas: Canvas, paint: Paint, paintLow: Paint, x0: Int, x1: Int, y0: Int, y1: Int) {
        val path = Path()
        path.moveTo(x0.toFloat(), y0.toFloat())
        path.lineTo(x1.toFloat(), y1.toFloat())
        path.lineTo(x1.toFloat(), canvas.height.toFloat())
        path.lineTo(x0.toFloat(), canvas.height.toFloat())
        canvas.drawPath(path, paintLow)

        canvas.drawLine(
            x0.toFloat(),
            y0.toFloat(),
            x1.toFloat(),
            y1.toFloat(),
            paint)

    }

    /**
     * Scales the pin to sPinWidth, keeping its aspect ratio, with its bottom edge at the
     * elevation's y. It also sets mPinHeight, so calls to getY after the first pin use that
     * margin.
     */
    private fun drawBitmapOnCanvas(canvas: Canvas, pinBmp: Bitmap, ele: Float, x: Int) {
        val rate = pinBmp.height.toFloat() / pinBmp.width
        val rect1 = Rect(0, 0, pinBmp.width, pinBmp.height)
        mPinHeight = (sPinWidth * rate).toInt()
        val y = getY(canvas, ele)
            // Rect(left, top, right, bottom)
        val rect = Rect(x, y-mPinHeight, x+sPinWidth, y)

        canvas.drawBitmap(pinBmp,rect1,rect, null)
    }

    /**
     * Returns the pixel x computed by calculateGraphX, or 0 for an index past the list.
     */
    private fun getX(canvas: Canvas, i: Int): Int {
        if (i >= mDestPointList!!.size) return 0
        val destPoint = mDestPointList!![i]
        return destPoint.graphX
    }

    /**
     * x = (width - sPinWidth) * fraction + sPinWidth / 2. With width 1000, pin 64 and fraction
     * 0.5, that is 468 + 32 = 500.
     */
    private fun calculateGraphX(width: Int) {
        val size = mDestPointList!!.size
        for(i in 0 until size) {
            val destPoint = mDestPointList!![i]
            val graphR = destPoint.graphXPercent
            val margin = (width - sPinWidth) * graphR
            destPoint.graphX = margin.toInt() + sPinWidth / 2
        }
    }

    /**
     * Returns the first index whose x is greater than requiredX, or the last index if none is.
     * With xs 32, 100 and 200, an x of 150 gives index 2.
     */
    private fun getLatLngListPointFromViewX (canvas: Canvas, requiredX: Int) :Int {
        val size = mDestPointList!!.size
        for(i in 0 until size) {
            if (mDestPointList!![i].graphX > requiredX) {
                return i
            }
        }
        return mDestPointList!!.size-1
    }

    /**
     * Maps the maximum to mPinHeight and the minimum to the bottom edge. For min 100, max 300,
     * height 500 and pin 50, an elevation of 200 gives 50 + 0.5 * 450 = 275.
     */
    private fun getY(canvas: Canvas, eleIn: Float): Int {
        val elev = mMaxEle - mMinEle
        var ele = eleIn
        // Elevations within 1 m of the previous call reuse its value; this depends on call order,
        // since mPastEle persists across calls and draws.
        if (abs(ele - mPastEle) < 1) {
            // 前回高度と近いポイントでは同じ高さを返す
            ele = mPastEle
        }else{
            mPastEle = ele
        }
        return mPinHeight + ((1 - (ele - mMinEle) / elev) * (canvas.height - mPinHeight)).toInt()
    }

    // データセット時に呼び出す
    fun setLatLngEleList(latLngEleList: ArrayList<LatLngEle>, minEle : Float, maxEle : Float) {
        Log.i(TAG, "ele min:max = $minEle : $maxEle")

        // Both flags are set so the next draw rebuilds the profile and the frame, and distances
        // are recomputed before any getX is needed.
        mLatLngEleList = latLngEleList
        mMinEle = minEle
        mMaxEle = maxEle
        mDrawFlag = true
        mDrawBaseFlag = true
        calculateDistances()
        invalidate()
    }

    /**
     * With the range back to 0 and 0, drawGraph draws nothing, so the view shows a blank frame.
     */
    fun clear() {
        mLatLngEleList = null
        mMinEle = 0f
        mMaxEle = 0f
        mDrawFlag = true
        mTouchFlag = false
        mDragFlag = false
        mTouchX = 0
        mTouchX2 = 0
        invalidate()
    }

    /**
     * Moving the red line needs only a frame rebuild; the cached profile is reused.
     */
    fun drawCurrentPoint(nearestPoint: Int) {
        mNearestPoint = nearestPoint
        mDrawFlag = true
        invalidate()
    }

    /**
     * Returns null when there is no data or the index is past the end.
     */
    fun getLatLng(point: Int): LatLng? {
        if (mLatLngEleList == null) return null

        return if (point < mLatLngEleList!!.size) {
            mLatLngEleList!![point].latLng
        }else{
            null
        }
    }

    fun getNearestPoint(loc: Location, isHomeWard: Boolean, turningPoint : Int): Int {
        return getNearestPoint (
            LatLng(loc.latitude, loc.longitude),
            isHomeWard,
            turningPoint
        )
    }

    /**
     * Returns the first index within 1.5 m at once. Otherwise it keeps the closest point, but past
     * turningPoint on the outward scan, or before it on the homeward scan, a point must beat the
     * best by more than 120 m. This keeps the match on the current leg. With the best at 200 m, a
     * later point at 100 m loses because 100 is not below 80. Empty data returns 0.
     */
    fun getNearestPoint(givenLatLng: LatLng, isHomeWard: Boolean, turningPoint: Int): Int {

        if (mLatLngEleList == null || mLatLngEleList!!.size == 0) return 0

        var distance = Double.MAX_VALUE
        var point = 0

        if (mLatLngEleList != null && mLatLngEleList!!.size != 0) {

            if (!isHomeWard) {
                val listSize = mLatLngEleList!!.size - 1
                // Like the homeward scan, this checks every index.
                for (i in 0..listSize) {
                    val diff =
                        SphericalUtil.computeDistanceBetween(givenLatLng, mLatLngEleList!![i].latLng)
                    if (diff < 1.5) {
                        return i
                    }
                    distance = if (i > turningPoint) {
                        if (diff < distance - 120) {
                            point = i
                            diff
                        } else {
                            distance
                        }
                    } else {
                        if (diff < distance) {
                            point = i
                            diff
                        } else {
                            distance
                        }
                    }
                }
            }else{
                val listSize = mLatLngEleList!!.size - 1
                // The homeward scan runs from the last index down, so ties go to later indices.
                for (i in listSize downTo 0) {
                    val diff =
                        SphericalUtil.computeDistanceBetween(givenLatLng, mLatLngEleList!![i].latLng)
                    if (diff < 1.5) {
                        return i
                    }
                    distance = if (i < turningPoint) {
                        if (diff < distance - 120) {
                            point = i
                            diff
                        } else {
                            distance
                        }
                    } else {
                        if (diff < distance) {
                            point = i
                            diff
                        } else {
                            distance
                        }
                    }
                }
            }
        } else {
            return -1
        }

        return point
    }

    fun getLatLngEleList():List<LatLngEle> ?{
        // Returns the stored list itself, not a copy.
        return mLatLngEleList
    }

    // 取得済みLatLngListから距離を計算
    private fun calculateDistances() {
        // Cumulative metres per point, then a fraction of the total. Steps of 100 and 300 give 0,
        // 100 and 400, or fractions 0, 0.25 and 1; the first entry keeps 0.0.
        if (mLatLngEleList == null || mLatLngEleList!!.size == 0) return
        var pastDist = 0.0

        mDestPointList = ArrayList()
        mDestPointList!!.add(DestPoint(0,0, 0.0))

        val listNum = mLatLngEleList!!.size
        for (i in 1 until listNum) {
            val latLng = mLatLngEleList!![i].latLng
            val stepDist = SphericalUtil.computeDistanceBetween(
                latLng,
                mLatLngEleList!![i - 1].latLng)
            pastDist += stepDist
            mDestPointList!!.add(DestPoint(i,0, pastDist))

        }
        for (i in 1 until listNum) {
            val destDist = mDestPointList!![i].distance
            val rate =  destDist / pastDist
            mDestPointList!![i].graphXPercent = rate
        }
    }

    /**
     * Sums segment lengths from currentPoint to the last point and returns kilometres, so 1500 m
     * gives 1.5.
     */
    fun getRestDistance(currentPoint: Int): Float {
        var distance = 0.0

        if (mLatLngEleList == null || mLatLngEleList!!.size == 0) return 0f

        var i = currentPoint
        val listSize = mLatLngEleList!!.size - 1
        while (i < listSize) {
            distance += SphericalUtil.computeDistanceBetween(
                mLatLngEleList!![i].latLng,
                mLatLngEleList!![i + 1].latLng
            )
            i++
        }
        return distance.toFloat() / 1000f
    }

    /**
     * Kilometres from currentPoint to targetNearestPoint; returns -1 when the current point is not
     * before the target.
     */
    fun getRestDistance(currentPoint: Int, targetNearestPoint : Int): Float {
        var distance = 0.0

        if (mLatLngEleList == null || mLatLngEleList!!.size == 0) return 0f

        var i = currentPoint

        if (currentPoint >= targetNearestPoint) return -1f

        while (i < targetNearestPoint) {
            distance += SphericalUtil.computeDistanceBetween(
                mLatLngEleList!![i].latLng,
                mLatLngEleList!![i + 1].latLng
            )
            i++
        }
        return distance.toFloat() / 1000f
    }

    /**
     * Each handled action sets mDrawFlag and invalidates so the overlays are rebuilt. Returning
     * true on ACTION_DOWN keeps the later move and up events coming to this view.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val ret = super.onTouchEvent(event)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                Log.i(TAG, "onTouch down x:" + event.x + ", y:" + event.y)
                mTouchFlag = true
                mDrawFlag = true
                mTouchX = event.x.toInt()
                // -1 hides the previous range until the finger moves.
                mTouchX2 = -1
                mDragFlag = false
                invalidate()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                mTouchX2 = event.x.toInt()
                mDrawFlag = true
                mDragFlag = true
                invalidate()
                return true
            }
            MotionEvent.ACTION_UP -> {
                Log.i(TAG, "onTouch up")
                mTouchFlag = false
                mDrawFlag = true
                invalidate()
                return true
            }
        }
        return ret
    }

    /**
     * graphX starts at 0 and is filled by calculateGraphX; graphXPercent is filled by
     * calculateDistances.
     */
    private inner class DestPoint(latLngNum: Int, graphX: Int, distance : Double) {
        val latLngNum : Int = latLngNum
        var graphX : Int = graphX
        val distance : Double = distance
        var graphXPercent : Double = 0.0
    }

    companion object {
        private const val TAG = "GraphView"
        private const val PIN_WIDTH = 64
        private const val PIN_WIDTH_MINI = 48

        /**
         * Shared by every GraphView; each profile build sets it from that view's width.
         */
        private var sPinWidth = PIN_WIDTH
    }
}
