/*
 * Wraps a platform AlertDialog whose window holds a custom layout with a progress bar and a title.
 * The constructor creates and shows the dialog at once, then installs the layout and finds the bar
 * and title view, so every setter touching them works from construction onward. Progress can be
 * set directly or as a length against totalLen, scaled to mMax by integer arithmetic.
 */
package com.dornezo.yunyutong.user.ui.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dornezo.yunyutong.user.R;

@SuppressLint("InflateParams")
public class ProgressDialog {
    
	private android.app.AlertDialog mDialog;
    private android.app.AlertDialog.Builder mBuilder;
    private Context context;
    private ProgressBar mProgressBar;
    private TextView mTextView;
    /**
     * Starts at 1 so lenthToHundrad divides by a non-zero value before setTotalLen is called.
     */
    private int totalLen=1;
    private int currentLen=0;
    /**
     * volatile because the inner threads read and write these values off the calling thread.
     */
    private volatile int mProgress=0;
    private int mSecondaryProgress=0;
    private volatile int mMax=100;
    private String title;
    private int mVisibility = 0;
    
    public void setCurrentLen(int currentLen){
    	 this.currentLen = currentLen;
    	 // Converts the length into bar units. Example: 30 of a totalLen of 120 with mMax 100
    	 // gives 30*100/120 = 25.
    	 setmProgress(lenthToHundrad(currentLen));
    }
    
    public void setTitle(String title){
   	 this.title = title;
   	 mTextView.setText(title);
    }
    
    public void setTotalLen(int totalLen){
   	 this.totalLen=totalLen;
   	 // Reapplies the current mMax to the bar; the maximum value itself stays the same.
   	 setmMax(mMax);
    }

    public ProgressDialog(Context context, String title){
		this.context = context;
		this.title = title;
        mBuilder=new android.app.AlertDialog.Builder(context,R.style.dialogNoDim);
        mDialog=mBuilder.create();
        mDialog.setCanceledOnTouchOutside(false);
		// Shown before setContentView so the window exists for the layout, and the views are then
		// found through that window.
		mDialog.show();
        View view=LayoutInflater.from(context).inflate(R.layout.my_prgdlg_layout, null);
        Window win=mDialog.getWindow();
        win.setContentView(view);
		mProgressBar=(ProgressBar) win.findViewById(R.id.progressBar);
		mTextView=(TextView) win.findViewById(R.id.progressTitle);
		mTextView.setText(title);
    }
    
	public void setmMax(int max) {
		this.mMax = max;
		mProgressBar.setMax(max);
	}
	
	public void setmProgress(int progress) {
		this.mProgress = progress;
		mProgressBar.setProgress(progress);
	}
	
	public void setmSecondaryProgress(int mSecondaryProgress) {
		this.mSecondaryProgress = mSecondaryProgress;
		this.mProgressBar.setSecondaryProgress(mSecondaryProgress);
	}	
	
    public void dismiss()
    {
    	mDialog.dismiss();
    }
	
	public int getCurrentLen() {
		return currentLen;
	}

	public String getTitle() {
		return title;
	}

	public int getTotalLen() {
		return totalLen;
	}
	
	public int getmMax() {
		return mMax;
	}

	public int getmProgress() {
		return mProgress;
	}

	public int getmSecondaryProgress() {
		return mSecondaryProgress;
	}
	
	public int lenthToHundrad(int currentLenth){
		// Multiplies before dividing, so the result is truncated toward zero: 1 of 3 with mMax 100
		// gives 33. A large currentLenth times mMax can overflow int.
		return currentLenth*mMax/totalLen;
	}
	
	/**
	 * Started by progressStart; it keeps pushing mProgress to the bar until it reaches mMax and
	 * then dismisses the dialog.
	 */
	private Thread progressRun=new Thread(){
	
		@Override
		public void run() {
			while(mProgress<mMax){
				mProgressBar.setProgress(mProgress);
			}
			dismiss();
		}
		
	};
	
	/**
	 * Raises mProgress by one every 100 ms until it reaches 100, so about ten seconds from 0, and
	 * then dismisses.
	 */
	private Thread progressCount=new Thread(){
		
		@Override
		public void run() {
			while(mProgress<100){
			 	mProgress++;
			 	try {
					sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			dismiss();
		}
		
	};
	
	public void progressStart(){
		progressRun.start();
	}

	public void setCancelable(boolean cancel){
		mDialog.setCancelable(cancel);
	}

	public void setOnCancelListener(DialogInterface.OnCancelListener listener){
		mDialog.setOnCancelListener(listener);
	}

	/**
	 * Reshows the same dialog; DialogUtils reuses an instance this way after changing its title.
	 */
	public void show() {
		mDialog.show();
	}
}
