package com.obmero.prirono.jcb.custom;

import android.content.Context;
import android.widget.MediaController;

/**
 * MediaController that stays on screen until forceHide() is called.
 */
public class MyMediaController extends MediaController{

	public MyMediaController(Context context){
		super(context);
	}

	//keeps the controller visible; use forceHide() to hide it
	@Override
	public void hide(){
	}
    
    //hides the controller through the original implementation
    public void forceHide(){
    	super.hide();
    }
}
