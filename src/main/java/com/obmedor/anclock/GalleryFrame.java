/*
 * A horizontally paging frame. Each page is a GalleryView holding a GridView with its own adapter;
 * all pages stack in the same FrameLayout and are placed by scrolling their contents. A row of dot
 * images at the bottom marks the current page. Touch events handed to onSetGesture go through a
 * GestureDetector: a scroll beyond OFFSET px drags the current page and one neighbour via
 * setOffset. A fling or release starts GalleryAnimation, which slides from the release offset to a
 * full screen width and then advances mCurrentView with wrap-around. setAdapter builds mItems,
 * which the other methods read.
 */
package com.obmedor.anclock;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Vector;

public class GalleryFrame extends FrameLayout {
    private Vector<GalleryView> mItems;
    private LinearLayout mPages;
    
    private int mCurrentView;//当前的主页
    private float mOffset;//偏移位置

    /**
     * Drag threshold in pixels: 15 dip, converted once by the first instance and shared by all.
     */
    private static int OFFSET = 0;
    
    private GestureDetector mGestureDetector;
    private AdapterView.OnItemClickListener mItemListener;
    private AdapterView.OnItemLongClickListener mItemLongListener;

    private boolean mAniming;//正在回招
    private float mAnStart;//开始回招
    private boolean mDragging;//正在拖拽
    
    /**
     * Every offset is computed from this, but this class never assigns it, so it has to be set
     * before paging.
     */
    public static int screenWidth;//屏幕大小宽

    private int iDirection;//0相当于没有移动,-1向左,1向右
    public GalleryFrame(Context ctx) {
        super(ctx);
        setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.FILL_PARENT,
                    FrameLayout.LayoutParams.FILL_PARENT));
        mGestureDetector = new GestureDetector(new FlingGestureDetector());
        mPages=new LinearLayout(ctx);
        if(0==OFFSET)
          OFFSET = BasePanel.dipToPixel(15);
        mAniming = false;
    }

    /**
     * Parks every page at screenWidth, then places the neighbour being revealed beside the current
     * page. Scrolling shifts content left by the offset. With screenWidth 480 and offset 100, the
     * current page moves 100 px left and the next page, scrolled to -380, shows from x 380; offset
     * -100 brings the previous page in from the left instead. Positive offsets give direction 1
     * and end on the next page, negative ones -1.
     */
    private void setOffset(float offset){
        for(int i=0;i<mItems.size();i++){
            mItems.get(i).setOffset(screenWidth);
        }
        if(offset < 0.5){
          mItems.get(getPre(mCurrentView)).setOffset(screenWidth+offset);
        }else if(offset > 0.5){
          mItems.get(getNext(mCurrentView)).setOffset(-screenWidth+offset);
        }
        //1.设定偏移
        mItems.get(mCurrentView).setOffset(offset);
        // A release hands this to moveToNext as the starting point of the slide.
        mOffset = offset;

        //2.设定方向
        if(Math.abs(offset)<0.1)
           iDirection = 0;
        else if(offset<0)
          iDirection=-1;
        else
          iDirection=1;
    }

    /**
     * Grows or shrinks the dot row to count, dropping dots from the front, then presses only the
     * dot of mCurrentView.
     */
    private void setPages(int count){
       FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
               FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
       while(mPages.getChildCount()<count){
       	   ImageView iv = new ImageView(getContext());
       	   iv.setBackgroundResource(R.drawable.page_item_bk);
           mPages.addView(iv,lp);
       }
       if(mPages.getChildCount()>count)
         mPages.removeViews(0,mPages.getChildCount()-count);
       
       for(int i=0;i<count;i++)
           mPages.getChildAt(i).setPressed(i==mCurrentView);
    }

    /**
     * The listeners are stored before the pages are built because GalleryView.setAdapter reads
     * them. setOffset(0) then shows page 0, so base needs at least one adapter.
     */
    public void setAdapter(BaseAdapter[] base, AdapterView.OnItemClickListener event, 
            AdapterView.OnItemLongClickListener ev) {
        int count = base.length;
        mDragging = false;
        mItemListener = event;
        mItemLongListener = ev;
        if(null == mItems)
          mItems = new Vector<GalleryView>();
        else
        	mItems.clear();
        mCurrentView = 0;
        // Every child goes, the dots too, since they are added again below.
        super.removeAllViews();
        for(int i=0;i<count;i++){
        	GalleryView gv = new GalleryView(getContext());
        	gv.setAdapter(base[i]);
        	gv.setOffset(screenWidth);
            mItems.add(gv);
            addView(gv);
        }
        setOffset(0);
        
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                 FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        // Added after the pages, so the dot row draws above them.
        addView(mPages,lp);
        
        //标签页面
        setPages(base.length);
    }

    /**
     * When the shown page is the one removed, page 0 becomes current and is scrolled back into
     * view; the dot row loses one dot.
     */
    public void removeLastAdapter(){
        int last = mItems.size()-1;
        GalleryView gv = mItems.get(last);
        removeView(gv);
        mItems.removeElementAt(last);
        //调整playing
        if(mCurrentView==last){
        	mCurrentView=0;
            mItems.get(0).setOffset(0);
        }
        //调整页面
        setPages(mPages.getChildCount()-1);
    }

    /**
     * An index of -1 refreshes every page; an index past the end returns false and changes
     * nothing.
     */
    public boolean reloadAdapter(int index){
      if(index>=mItems.size())
        return false;
      
      if(-1==index){//全部重新加载
    	for(int i=0;i<mItems.size();i++){
    		((BaseAdapter)(mItems.get(i).mAlertTable.getAdapter())).notifyDataSetChanged();
    		mItems.get(i).mAlertTable.requestLayout();
    	}
      }
      else{
          ((BaseAdapter)(mItems.get(index).mAlertTable.getAdapter())).notifyDataSetChanged();
          mItems.get(index).mAlertTable.requestLayout();
      }
      return true;
    }

    /**
     * The first page stays at offset 0 and becomes current, while later ones start parked
     * off-screen. The dot count is the child count minus the dot row itself.
     */
    public void addNewAdapter(BaseAdapter base){
        GalleryView gv = new GalleryView(getContext());
        gv.setAdapter(base);
        if(mItems.size()!=0)
          gv.setOffset(screenWidth);
        else
          mCurrentView = 0;
        mItems.add(gv);
        addView(gv);
        setPages(getChildCount()-1);
    }

    /**
     * Keeps the dot row and removes every other child. The index moves only past mPages, because
     * each removal shifts the later children down.
     */
    public void removeAllViews(){
    	for(int i=0;i<getChildCount();){
    	  View v = getChildAt(i);
    	  if(v.equals(mPages)) 
    		i++;
          else
            removeView(v);
    	}
        mItems.clear();
    }

    /**
     * Both wrap around: with 3 pages, getNext(2) is 0 and getPre(0) is 2.
     */
    private int getNext(int pos){
      return ((pos+1)>=mItems.size())?0:(pos+1);
    }

    private int getPre(int pos){
      return ((pos-1)<0)?(mItems.size()-1):(pos-1);
    }

    /**
     * The slide starts from the release distance without its sign; dir restores the sign in
     * GalleryAnimation.
     */
    public void moveToNext(int dir,float from){
      mDragging = false;
      mAnStart = Math.abs(from);
      iDirection = dir;
      GalleryAnimation animation = new GalleryAnimation();
      animation.setDuration(800);
      mAniming=true;
      startAnimation(animation);
    }
    
    protected void onLayout(boolean b, int l, int t, int r, int d) {
        super.onLayout(b, l, t, r, d);
    }

    public boolean isMoving(){
      return mDragging||mAniming;
    }

    /**
     * While the animation runs, touches are not passed to the detector. A release after a drag
     * starts the slide even when no fling is reported.
     */
    public void onSetGesture(MotionEvent ev){
        if(!mAniming)
          mGestureDetector.onTouchEvent(ev);
        if(ev.getAction()==MotionEvent.ACTION_UP&&mDragging)
          moveToNext(iDirection,mOffset);
    }

    /**
     * One page: a GridView inflated from R.layout.table, moved by scrolling the whole page.
     */
    private class GalleryView extends LinearLayout {
        public GridView mAlertTable;//主页显示表格
        Context mContext;
        public GalleryView(Context ctx) {
            super(ctx);
            mContext = ctx;
            init();
        }
        public GalleryView(Context ctx, AttributeSet attrs) {
            super(ctx, attrs);
            mContext = ctx;
            init();
        }
        public GalleryView(Context ctx, AttributeSet attrs, int DefStyle) {
            super(ctx, attrs, DefStyle);
            mContext = ctx;
            init();
        }
        public void init(){
            setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.FILL_PARENT));
            View table=LinearLayout.inflate(mContext,R.layout.table,this);            
            mAlertTable = (GridView)table.findViewById(R.id.alert_table);
            mAlertTable.setScrollbarFadingEnabled(true);
        }
        public void setOffset(float offset){
            scrollTo((int)offset,0);
        }
        public void setAdapter(BaseAdapter adapter){
            mAlertTable.setOnItemClickListener(mItemListener);
            mAlertTable.setOnItemLongClickListener(mItemLongListener);
            mAlertTable.setAdapter(adapter);
            mAlertTable.requestLayout();
        }
    }

    private class FlingGestureDetector implements GestureDetector.OnGestureListener {
        public void onLongPress(MotionEvent e) {
        }
        public boolean onDown(MotionEvent e) {
            return false;
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        	// Uses the distance between the down and current points, not the velocity. A flick
        	// too short to drag has set no direction, so the distance gives it.
        	moveToNext(iDirection!=0?iDirection:(int)Math.signum(e1.getX()-e2.getX()),e1.getX()-e2.getX());
            return true;
        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean bRet = true;
            int iAction = e2.getAction();
            float distance = e1.getX() - e2.getX();
            // Moves within OFFSET px of the down point do not drag: with OFFSET 23, a 10 px move
            // leaves the pages in place.
            if (iAction == MotionEvent.ACTION_MOVE && Math.abs(distance) > OFFSET){
                mDragging = true;
                setOffset(distance);
            }
            else if (iAction == MotionEvent.ACTION_UP){
                moveToNext(iDirection,distance);
            }
            return bRet;
        }

        public void onShowPress(MotionEvent e) {
        }
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }
    }

    private class GalleryAnimation extends Animation {
    	 public GalleryAnimation() {
    		 setAnimationListener(new AnimationListener(){
  				public void onAnimationStart(Animation arg0) {
  				}
  				public void onAnimationRepeat(Animation arg0) {
  				}
  				public void onAnimationEnd(Animation arg0) {
  					// The old dot is unpressed before mCurrentView advances and the new one is
  					// pressed after, so the highlight follows the page.
  					mPages.getChildAt(mCurrentView).setPressed(false);
  					if(iDirection==-1)
  				       mCurrentView = getPre(mCurrentView);
  					else
  					   mCurrentView = getNext(mCurrentView);
  					// Resets the offsets so every page except the new current one is parked
  					// off-screen.
  					setOffset(0);
  					mAniming = false;
  					mPages.getChildAt(mCurrentView).setPressed(true);
  				}
  		     });
    	 }
    	 /**
    	  * Last applied position, kept per animation; frames that advance 2 px or less are
    	  * skipped.
    	  */
    	 private int prePos=0;
    	 protected void applyTransformation(float interpolatedTime, Transformation transformation) {
      	    // Linear from mAnStart to screenWidth. With mAnStart 100, screenWidth 480 and interpolatedTime 0.5
      	    // this gives 100 + 380*0.5 = 290.
      	    float pos = mAnStart+(screenWidth - mAnStart) * interpolatedTime;
      	    // Applies only after more than 2 px of progress. interpolatedTime == 1 always applies, so the last
      	    // frame lands exactly on screenWidth.
      	    if(prePos+2<pos || interpolatedTime==1){
      	    	prePos = (int)pos;
    	        // iDirection gives the sign, so -1 slides with negative offsets toward the
    	        // previous page.
    	        setOffset(iDirection*pos);
      	    }
    	 }
    }
}
