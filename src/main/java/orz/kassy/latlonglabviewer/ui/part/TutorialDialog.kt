/*
 * Shows a four-page tutorial in a ViewPager inside a dialog that nearly fills the screen, then
 * opens EditCheckPointActivity. onCreateView wires the pager, its adapter, the page indicator and
 * the next and skip buttons. The page-change listener keeps mCurrentPosition and the buttons in
 * step with the visible page, and onClick uses that position to either advance or finish. Each
 * page is a TutorialPageFragment that keeps its index in its arguments bundle and picks its text
 * and image from it. A checkbox saves the never-show-again preference on every toggle, and
 * onActivityCreated sizes the window once it exists.
 */
package orz.kassy.latlonglabviewer.ui.part

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import orz.kassy.latlonglabviewer.R
import orz.kassy.latlonglabviewer.ui.EditCheckPointActivity
import orz.kassy.latlonglabviewer.utils.PrefUtils

/**
 * チェックポイント作成時に表示するチュートリアルのダイアログ
 * このダイアログはViewPagerで構成する
 */

class TutorialDialog : DialogFragment(), View.OnClickListener {

    //ViewPager
    private var mViewPager: ViewPager? = null
    private var mViewPagerIndicator: ViewPagerIndicator? = null
    private var mBtnTutorialNext: Button? = null
    private var mBtnTutorialSkip: Button? = null
    /**
     * Updated only by onPageSelected and starting at 0, it is the page that onClick treats as
     * current.
     */
    private var mCurrentPosition: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.dialog_tutorial, container, false)

        mViewPager = v.findViewById(R.id.pager)
        mBtnTutorialNext = v.findViewById(R.id.btnTutorialNext)
        mBtnTutorialSkip = v.findViewById(R.id.btnTutorialSkip)
        mBtnTutorialNext!!.setOnClickListener(this)
        mBtnTutorialSkip!!.setOnClickListener(this)

        val chk = v.findViewById<CheckBox>(R.id.chkTutorialNever)
        // Every check or uncheck is saved at once, whatever way the dialog is later closed.
        chk.setOnCheckedChangeListener { _, isChecked -> PrefUtils.savePrefCheckPointTutorialNever(context, isChecked) }

        val pagerAdapter = PagePagerAdapter(childFragmentManager)
        mViewPager!!.adapter = pagerAdapter
        mViewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                mViewPagerIndicator!!.setCurrentPosition(position)
                mCurrentPosition = position

                // On the last page (index 3 of four), skip is hidden and disabled and next reads
                // OK, which onClick treats as finishing; the other pages restore both buttons.
                if (position == MAX_PAGE_COUNT - 1) {
                    mBtnTutorialSkip!!.visibility = View.INVISIBLE
                    mBtnTutorialSkip!!.isEnabled = false
                    mBtnTutorialNext!!.text = "OK"
                } else {
                    mBtnTutorialSkip!!.visibility = View.VISIBLE
                    mBtnTutorialSkip!!.isEnabled = true
                    mBtnTutorialNext!!.text = ">"
                }
            }

            override fun onPageScrolled(position: Int,
                                        positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
        mViewPagerIndicator = v.findViewById(R.id.pagerIndicator)
        // The indicator's count comes from the adapter, so it matches MAX_PAGE_COUNT.
        mViewPagerIndicator!!.setCount(pagerAdapter.count)

        // The no-title feature is requested here, while the view is still being created, because
        // window features must be requested before the dialog's content is set.
        dialog!!.window.requestFeature(Window.FEATURE_NO_TITLE)
        // Taps outside the dialog are ignored, so the buttons and back are left to close it.
        dialog!!.setCanceledOnTouchOutside(false)
        return v
    }

    /**
     * Sets the window to 90 percent of the screen in each direction once the dialog window exists;
     * on a 1080 by 1920 pixel display that gives 972 by 1728, with fractions dropped by toInt.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val window = dialog!!.window
        val layoutParams = window.attributes

        val metrics = this.resources.displayMetrics

        val ratio_width = 0.9
        val width = ratio_width * metrics.widthPixels
        val ratio_height = 0.9
        val height = ratio_height * metrics.heightPixels

        layoutParams.width = width.toInt()
        layoutParams.height = height.toInt()

        window.attributes = layoutParams
    }

    //ViewPager用のアダプタ
    inner class PagePagerAdapter(fm: FragmentManager?) : FragmentStatePagerAdapter(fm!!) {

        override fun getItem(position: Int): Fragment {
            // The setter keeps the position in the arguments, so a fragment that the pager state
            // recreates shows its own page.
            val fragment = TutorialPageFragment.newInstance()
            fragment.setPosition(position)
            return fragment
        }

        override fun getCount(): Int {
            // A fixed page count; the when in TutorialPageFragment has a case for each index from
            // 0 to 3.
            return MAX_PAGE_COUNT
        }
    }

    class TutorialPageFragment : Fragment() {

        /**
         * Backed by the arguments bundle rather than a field, so the index survives when the
         * fragment is recreated; with no arguments it reads as 0, and each set replaces the whole
         * bundle.
         */
        private var mPosition: Int
            get() = arguments?.getInt("position") ?: 0
            set(value) { arguments = Bundle().apply { putInt("position", value) } }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                                  savedInstanceState: Bundle?): View? {
            val v = inflater.inflate(R.layout.dialog_tutorial_child, container, false)
            val textView = v.findViewById<TextView>(R.id.txtTutorial)
            val imageView = v.findViewById<ImageView>(R.id.imgTutorial)
            when (mPosition) {
                0 -> {
                    textView.setText(R.string.check_tutorial_text1)
                    imageView.setImageResource(R.drawable.tutorial_checkpoint1)
                }
                1 -> {
                    textView.setText(R.string.check_tutorial_text2)
                    imageView.setImageResource(R.drawable.tutorial_checkpoint2)
                }
                2 -> {
                    textView.setText(R.string.check_tutorial_text3)
                    imageView.setImageResource(R.drawable.tutorial_checkpoint3)
                }
                3 -> {
                    textView.setText(R.string.check_tutorial_text4)
                    imageView.setImageResource(R.drawable.tutorial_checkpoint4)
                }
            }
            return v
        }

        /**
         * Called from getItem right after construction and before the fragment is added, while its
         * arguments can still be replaced.
         */
        fun setPosition(position: Int) {
            mPosition = position
        }

        companion object {

            fun newInstance(): TutorialPageFragment {
                return TutorialPageFragment()
            }
        }
    }

    companion object {

        const val MAX_PAGE_COUNT = 4

        fun newInstance(): TutorialDialog {
            return TutorialDialog()
        }
    }

    /**
     * Next moves one page forward until the last page. There, and for skip on any page, the dialog
     * is dismissed and the checkpoint editing screen is started with the dialog's context.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.btnTutorialNext -> {
                if (mCurrentPosition < MAX_PAGE_COUNT - 1) {
                    mViewPager!!.currentItem = mCurrentPosition + 1
                } else {
                    dismiss()
                    val intent = Intent(context, EditCheckPointActivity::class.java)
                    startActivity(intent)
                }
            }
            R.id.btnTutorialSkip -> {
                dismiss()
                val intent = Intent(context, EditCheckPointActivity::class.java)
                startActivity(intent)
            }
        }
    }
}
