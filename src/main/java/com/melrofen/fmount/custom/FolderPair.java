/*
 * Holds one folder pair's database fields and its mounted state, and serves as the click listener
 * and mount callback for the switch in its list row. A click starts a bind or unmount of srcPath
 * through BindMounter with this object as the callback. onFinished then re-reads the mounted state
 * and syncs the switch to it.
 */
package com.melrofen.fmount.custom;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.melrofen.fmount.FolderpairActivity;
import com.melrofen.fmount.R;
import com.melrofen.fmount.utils.BindMounter;
import com.melrofen.fmount.utils.MountUtils;

public class FolderPair implements View.OnClickListener,CompoundButton.OnCheckedChangeListener,BindMounter.MountCallback{
	long id;
	String name;
	boolean mounted;
	String srcPath;
	String dstPath;
	boolean excludeScan;
	Context context;
	ProgressDialog progressDialog;
	SwitchCompat toggle;


	/**
	 * onClick must have stored toggle first. The mounted state is queried again rather than
	 * assumed, so the switch ends up showing whatever isMounted reports.
	 */
	@Override
	public void onFinished() {
		if(progressDialog!=null){ progressDialog.dismiss();progressDialog =null;}

		toggle.setEnabled(true);
		toggle.setClickable(true);
		mounted= BindMounter.isMounted(context,srcPath);
		toggle.setChecked(mounted);
	}

	public FolderPair(){};

	public void setId(long id){
		this.id = id;
	}

	/**
	 * Also refreshes mounted from srcPath, so setSrcPath must be called before this.
	 */
	public void setContext(Context ctx){
		context = ctx;
		mounted  = BindMounter.isMounted(context,srcPath);
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setMounted(boolean mounted) {
		this.mounted = mounted;
	}

	public long getId() {
		return id;
	}

	public void setSrcPath(String srcPath) {
		this.srcPath = srcPath;
	}

	public void setExcludeScan(boolean excludeScan) {
		this.excludeScan = excludeScan;
	}

	public String getName() {
		return name;
	}

	public void setDstPath(String dstPath) {
		this.dstPath = dstPath;
	}

	public boolean isMounted() {
		return mounted;
	}

	public String getSrcPath() {
		return srcPath;
	}

	public String getDstPath() {
		return dstPath;
	}

	public boolean isExcludeScan() {
		return excludeScan;
	}

	
	/**
	 * Empty: the adapter's setChecked calls this while binding and nothing happens, so only
	 * onClick starts a mount.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

	}

	@Override
	public void onClick(View v) {
		// While a copy is running, no mount change starts.
		if(FolderpairActivity.copyInProgress)
		{Toast.makeText(context,R.string.copy_in_progress , Toast.LENGTH_SHORT).show();return;}

		toggle = (SwitchCompat) v;

		// On Jelly Bean MR1 and later the switch is locked and a progress dialog shown until
		// onFinished; on older versions neither happens.
		if(MountUtils.hasJellyBeanMr1()){
			progressDialog = ProgressDialog.show(context, "",context.getResources().getString(R.string.please_wait));
			toggle.setEnabled(false);
			toggle.setClickable(false);
		}

		// The cached mounted flag picks the action: a mounted pair is unmounted, any other is
		// bound from srcPath to dstPath.
		if(mounted){
			String[] _src = {srcPath};
			BindMounter unmounter = new BindMounter();
			unmounter.runUnmount(_src,context,this,true);

		}else{
			String[] _src = {srcPath};
			String[] _dst = {dstPath};
			BindMounter mounter = new BindMounter();

			mounter.runBind(_src, _dst, context, this, true);
		}
	}

}
