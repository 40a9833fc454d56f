package me.selroto.dof;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * All state is static and shared. Distances are held in millimetres, and the unit fields only
 * change how values are shown and snapped. A negative distance, normally -1, means infinity
 * throughout.
 */
public class Data {
	

	// ****** Constant definitions ******

	private static final boolean ENABLE_LOGGING = false;

	public static final int	MAX_CAMERAS			= 1000;		//maximum length of camera list
	public static final int	MAX_FA				= 32;		//maximum number of focus stacking positions
	
	public static final double MMPERIN = 25.4;
	public static final double MMPERFT = 304.8;
	public static final double MMPERCM = 10;
	public static final double MMPERM = 1000;
	public static final double MMPERYD = 914.4;

	// Modes
	public static final int MODE_DOF = 0;
	public static final int MODE_BEST_F_STOP = 1;
	public static final int MODE_FOCUS_STACKING = 2;
	public static final int MODE_BLUR = 3;
	public static final int MODE_MACRO = 4;
	
	// Distance units
	public static final int UNITS_MM = 0;
	public static final int UNITS_CM = 1;
	public static final int UNITS_IN = 2;
	public static final int UNITS_FT = 3;
	public static final int UNITS_YD = 4;
	public static final int UNITS_M = 5;
	
	
	public static MainActivity mainActivity;
	
	public static Camera[] cameras;
	
	// ****** Variables that are saved when app shuts down and restored when app comes up again ******
	
	public static double focal_length_tc;		// focal length times teleconverter
	public static double focal_length;			// focal length
	public static double f_stop_tc;				// f-stop times teleconverter
	public static double f_stop;				// aperture
	public static double teleconverter;			// multiplier for aperture and focal length
	public static double focus_at;				// focusing distance for DOF and blur modes
	public static double near_focus;			// near focus limit
	public static double far_focus;				// far focus limit
	public static double near_limit;			// nearest distance for best f-stop and focus stacking modes
	public static double far_limit;				// farthest distance for best f-stop and focus stacking modes
	public static double fov = 20;				// field of view (width)
	public static double blur_distance;			// distance of object for calculating blur
	public static int units;					// distance units
	public static int macro_units;				// distance units for macro mode
	public static int mode;						// mode
	public static double blur_threshold;		// allowable blur, in circles of confusion
	public static double maxblur;				// blur, in circles of confusion, used for the DoF bar range
	public static boolean snap;					// whether to snap all values to rounded numbers
	public static double fl_zoom;				// zoom factor of fl bar
	public static double fov_zoom;				// zoom factor of fov bar
	public static double blur_zoom;				// zoom factor of blur bar
	
	public static int camera;
	public static int nCameras;

	public static double[] f_a = new double[MAX_FA];	// focus positions for focus stacking
	/**
	 * Must stay between 2 and MAX_FA, because f_a[n_i-2] and f_a[n_i-1] are indexed directly.
	 */
	public static int n_i = 2;	// number of focus stacking positions

	public static int f_stop_increment;	// 0 or 1 depending on whether f/# scale incrementing with 1/2 stops, or thirds

	// ************** End of things that are saved/restored when app is brought up/closed **************

	
	// ********** Derived Variables **********
	
	public static double fov_width;			//width of fov (field of view)
	public static double fov_width_degrees;	//horizontal angular fov
	public static double fov_height;		//height of fov
	public static double fov_height_degrees;//vertical angular fov
	public static double fov_diag;			//diagonal of fov
	public static double fov_diag_degrees;	//diagonal angular fov
	
	public static double front_focus;		//front distance margin to retain sufficient focus
	public static double back_focus;		//back distance margin to retain sufficient focus
	public static double focus_range;		//distance over which sufficient focus is maintained
	public static double best_focus;		//optimal focusing distance for best f-stop mode
	public static double best_f_stop;		//optimal f/# for best f-stop and focus stacking modes
	public static double best_f_stop_tc; 	//best_f_stop times teleconverter
	public static double best_blur;			//blur, in circles of confusion, at the best f-stop
	public static double hyperfocal_distance;		//hyperfocal distance
	public static double blur_value;		//blur quantity in circles of confusion, using user-selected f-stop, focal length, camera, etc.
	public static double fs_far;			//far limit of focus stacking
	public static double fs_near;			//near limit of focus stacking
	public static double fs_range;			//total fs dof
	
	public static double blurMin;			//minimum blur for blur bar (zoomed)
	public static double blurMax;			//maximum blur for blur bar (zoomed)
	public static double fovMin;			//minimum fov for fov bar (zoomed)
	public static double fovMax;			//maximum fov for fov bar (zoomed)
	public static double flMin;				//minimum focal length for focal length bar (zoomed)
	public static double flMax;				//maximum focal length for focal length bar (zoomed)
	public static double dofMin;			//minimum distance for DoF bar (zoomed)
	public static double dofMax;			//maximum distance for DoF bar (zoomed)
	
	public static double magnification;		//magnification
	
	public static double macro_dof;			//depth of field for macro mode
	public static double macro_blur_per_mm; //blur per mm of defocus in macro mode
	// ********** End of derived variables ********** 
	
	
	// ********** GUI related variables **********	
	public static boolean showDetails = false;		//whether to show detail text
	public static float fontHeight;					//default font height
	public static float fontOffset;
	public static float yf;							//first GUI line position
	public static float ya;							//height of other GUI lines
	public static float yn;							//GUI line offset if first DoF line is present
	public static DataView dataView;

	
	
	public static void initCameraList(){
		cameras = new Camera[MAX_CAMERAS];
		for (int i=0;i<MAX_CAMERAS;i++) cameras[i] = new Camera();
	}
	

	public static void resetFlScaleLimits(){
		
		// Must match the focal_length_tc formula in compute and doSnap, since either may run last.
		focal_length_tc=Data.focal_length*Data.teleconverter;
		if (cameras[camera].enter_fl==1) {
			focal_length_tc/=cameras[camera].cropFactor;
		}

		// fl_zoom 5 and 50 mm give flMax 250 and flMin 250/9 ≈ 27.8. The bar spans a ratio of
		// 2*zoom-1.
		flMax = focal_length*fl_zoom;
		if (flMax > 10000) flMax = 10000;			//prevents overflows
		else if (flMax < 10) flMax = 10;
		flMin = flMax/(fl_zoom*2-1);
	}
	
	public static void resetFovScaleLimits(){
		
		fovMax = fov*fov_zoom;
		if (fovMax > 10000) fovMax = 10000;			//prevents overflows
		else if (fovMax < 10) fovMax = 10;
		fovMin = fovMax/(fov_zoom*2-1);
	}
	
	public static void resetBlurScaleLimits(){
		
		if (mode==MODE_DOF || mode==MODE_MACRO) blurMax = blur_threshold*blur_zoom;
		else if (mode==MODE_BLUR) blurMax = blur_value*blur_zoom;
		else blurMax = best_blur*blur_zoom;	//mode is MODE_BEST_F_STOP or MODE_FOCUS_STACKING
		// A -1 blur sentinel yields a negative blurMax, which this clamps to 1.
		if (blurMax > 1000) blurMax = 1000;			//prevents overflows
		else if (blurMax < 1) blurMax = 1;
		blurMin = blurMax/(blur_zoom*2-1);
	}
	
	public static void resetDofScaleLimits(){
		
		switch (mode ){
		
			case MODE_MACRO:
				
				magnification=cameras[camera].frameWidthMm/fov;
				macro_blur_per_mm=magnification*magnification/(f_stop_tc*(1+magnification));
				// The bar is symmetric in mm of defocus: the offset where blur reaches maxblur
				// CoCs.
				dofMin = -cameras[camera].coc*maxblur/macro_blur_per_mm;
				dofMax = cameras[camera].coc*maxblur/macro_blur_per_mm;
				
				break;
				
			case MODE_DOF:
			case MODE_BLUR:
				
				// The DoF bar uses the same near/far formulas as compute with maxblur CoCs and no
				// diffraction. dofMax -1 means infinity.
				if (focus_at < 0) {
					dofMin = focal_length_tc*focal_length_tc/(f_stop_tc*maxblur*cameras[camera].coc);
					dofMax = -1;
				}else{
					dofMin = focal_length_tc*focal_length_tc*focus_at/(focal_length_tc*focal_length_tc + f_stop_tc*maxblur*cameras[camera].coc*(focus_at-focal_length_tc));
					dofMax = focal_length_tc*focal_length_tc*focus_at/(focal_length_tc*focal_length_tc - f_stop_tc*maxblur*cameras[camera].coc*(focus_at-focal_length_tc));
				}
				break;

			case MODE_BEST_F_STOP:
				
				if (best_focus < 0) {
					dofMin = focal_length_tc*focal_length_tc/(f_stop_tc*maxblur*cameras[camera].coc);
					dofMax = -1;
				}else{
					dofMin = focal_length_tc*focal_length_tc*best_focus/(focal_length_tc*focal_length_tc + best_f_stop_tc*maxblur*cameras[camera].coc*(best_focus-focal_length_tc));
					dofMax = focal_length_tc*focal_length_tc*best_focus/(focal_length_tc*focal_length_tc - best_f_stop_tc*maxblur*cameras[camera].coc*(best_focus-focal_length_tc));
				}
				break;
			
			case MODE_FOCUS_STACKING:
				
				double f;				//temporary variable for far dof
				double n;				//temporary variable for near dof
				
				// This is the harmonic mean of the first two positions, or twice f_a[0] when
				// f_a[1] is infinity, matching best_focus.
				if (f_a[1]<0) n=f_a[0]*2;
				else n=f_a[0]*2*f_a[1]/(f_a[0]+f_a[1]);

				dofMin=focal_length_tc*focal_length_tc*n/(focal_length_tc*focal_length_tc+ f_stop_tc*maxblur
						*cameras[camera].coc*(n-focal_length_tc));

				if (f_a[n_i-1]<0) f=f_a[n_i-2]*2;
				else f=f_a[n_i-2]*2*f_a[n_i-1]/(f_a[n_i-2]+f_a[n_i-1]);
				dofMax=focal_length_tc*focal_length_tc*f/(focal_length_tc*focal_length_tc- f_stop_tc*maxblur
						*cameras[camera].coc*(f-focal_length_tc));

				if (dofMax<0) dofMax=-1;
				
				break;
		}
		
	}
	

	public static void resetScaleLimits() {
		
		resetFovScaleLimits();
		resetFlScaleLimits();
		resetBlurScaleLimits();
		resetDofScaleLimits();
	}


	public static void compute(boolean resetScale) {
		
		
		final double DEGREES_PER_RADIAN_X2 = 360/Math.PI;	// converts a half angle in radians to a full angle in degrees
		// With wavelength 550 nm, f = 500000/671 ≈ 745.2, so at f/8 the Airy disk is 8/745.2 ≈
		// 0.0107 mm. The same factor times coc gives a camera's diffractionLimit.
		final double f = 500000.0/(cameras[camera].wavelength*1.22);	// f_stop/f is the Airy disk diameter in mm (wavelength in nm)
		double b; 	//temporary variable

		Data.focal_length_tc=Data.focal_length*Data.teleconverter;
		if (cameras[camera].enter_fl==1) {
			Data.focal_length_tc/=cameras[camera].cropFactor;
		}
		
		Data.f_stop_tc=Data.f_stop*Data.teleconverter;
	
		switch (Data.mode ){
		
		case MODE_MACRO:
				
			// fov is a field width in mm here. A 36 mm frame with fov 20 gives magnification 1.8.
			Data.magnification=cameras[camera].frameWidthMm/Data.fov;
			
			double d1=f_stop_tc/(f);
			double m=blur_threshold*cameras[camera].coc;
			// At f/8 and magnification 1.8 this is 3.24/22.4 ≈ 0.145 mm of blur per mm of defocus.
			macro_blur_per_mm=magnification*magnification/(f_stop_tc*(1+magnification));
			
			if (d1>=m) macro_dof=0;
			else macro_dof=2*f_stop_tc*Math.sqrt(m*m-d1*d1)*(magnification+1)/(magnification*magnification);
			
			// Macro limits are offsets in mm either side of the focus plane, not distances from
			// the camera.
			near_focus=-macro_dof*0.5;
			far_focus=macro_dof*0.5;
			
			break;
			
		case MODE_BLUR:
		case Data.MODE_DOF:
					
			Data.fov_width=Data.focus_at*cameras[camera].frameWidthMm/Data.focal_length_tc;
			// The width and the distance scale together, so the angle is 2*atan(frame/(2*fl))
			// whatever the distance. A negative focus_at cancels out. For 36 mm at 50 mm: 877.8 mm
			// wide at 1219.2, about 39.6°.
			Data.fov_width_degrees= Math.atan((0.5*Data.fov_width)/Data.focus_at)* DEGREES_PER_RADIAN_X2;
			
			Data.fov_height=Data.focus_at*cameras[camera].frameHeightMm/Data.focal_length_tc;
			Data.fov_height_degrees= Math.atan((0.5*Data.fov_height)/Data.focus_at)* DEGREES_PER_RADIAN_X2;
			
			Data.fov_diag=Math.hypot(Data.fov_width,Data.fov_height);	// hypotenuse of sides of fov
			Data.fov_diag_degrees=Math.atan((0.5*Data.fov_diag)/Data.focus_at)* DEGREES_PER_RADIAN_X2;

			d1=Data.f_stop_tc/(f);
			m=Data.blur_threshold*cameras[camera].coc;

			if (d1>=m){
				Data.near_focus=Data.focus_at;			//diffraction alone exceeds the allowed blur
				Data.far_focus=Data.focus_at;
				Data.hyperfocal_distance=-1;
			}else{

				// Diffraction and defocus blur add in quadrature, so only this remainder is left
				// for defocus. With coc 0.03, threshold 1 and d1 0.0107, m = sqrt(0.0009 -
				// 0.000115) ≈ 0.028 mm.
				m=Math.sqrt(m*m-d1*d1);

				b=Data.f_stop_tc*m;
				// With 50 mm, f/8 and m = 0.03, hd = 2500/0.24 ≈ 10417 mm. Focusing at 1219.2 then
				// gives near_focus ≈ 1096 mm.
				double hd=Data.focal_length_tc*Data.focal_length_tc/b;	//hyperfocal distance minus focal length
				Data.hyperfocal_distance=Data.focal_length_tc+hd;
				if (Data.focus_at<0) {
					Data.near_focus=Data.hyperfocal_distance; 		//the hyperfocal distance
					Data.far_focus=-1;
				}else{
					if (hd+Data.focus_at-Data.focal_length_tc==0) Data.near_focus=-1;
					else Data.near_focus=Data.focus_at*hd/(hd+Data.focus_at-Data.focal_length_tc);

					// A non-positive denominator means focus_at is at or beyond the hyperfocal
					// distance, so the far limit reaches infinity.
					if ((hd-Data.focus_at+Data.focal_length_tc)<=0) Data.far_focus=-1;	//far limit at infinity
					else{
						Data.far_focus=Data.focus_at*hd/(hd-Data.focus_at+Data.focal_length_tc);
						if (Data.far_focus>1E9) Data.far_focus=-1;	// treat very large values as infinity
					}

				}		
			}

			if (Data.near_focus<0 || Data.focus_at<0) Data.front_focus=-1;
			else Data.front_focus=Data.focus_at-Data.near_focus;

			if (Data.far_focus<0) Data.back_focus=-1;
			else Data.back_focus=Data.far_focus-Data.focus_at;

			if (Data.near_focus<0 || Data.far_focus<0) Data.focus_range=-1;
			else Data.focus_range=Data.front_focus+Data.back_focus;

			// This is thin-lens magnification, for example 50/1169.2 ≈ 0.043. It turns negative
			// when focus_at is infinity.
			Data.magnification=Data.focal_length_tc/(Data.focus_at-Data.focal_length_tc);
			
			if (Data.mode==MODE_BLUR){
				
				// Focusing within one focal length forms no real image, so blur is marked -1.
				if (Data.focus_at>0 && Data.focus_at<=Data.focal_length_tc){
					Data.blur_value=-1;
				}else{
					
					if ( (Data.focus_at<0) && (Data.blur_distance<0) ){
						b=0;	//both at infinity: no defocus blur
					}else if ( (Data.focus_at<0) && (Data.blur_distance>0) ){
						b=focal_length_tc*focal_length_tc/(f_stop_tc* blur_distance);	//focused at infinity
					}else if ( (Data.focus_at>0) && (Data.blur_distance<0) ){
						b=focal_length_tc*focal_length_tc/(f_stop_tc* focus_at);	//object at infinity
					}else{
						b=Math.abs(focal_length_tc*focal_length_tc*(focus_at-blur_distance)/(f_stop_tc* blur_distance*(focus_at-focal_length_tc)));
					}

					Data.blur_value=Math.hypot(b,Data.f_stop_tc/f)/cameras[camera].coc;

				}
				
			}

			break;
			
		case MODE_BEST_F_STOP:
			
			Data.fov_width=Data.best_focus*cameras[camera].frameWidthMm/Data.focal_length_tc;
			Data.fov_width_degrees= Math.atan((0.5*Data.fov_width)/Data.best_focus)* DEGREES_PER_RADIAN_X2;
			
			Data.fov_height=Data.best_focus*cameras[camera].frameHeightMm/Data.focal_length_tc;
			Data.fov_height_degrees= Math.atan((0.5*Data.fov_height)/Data.best_focus)* DEGREES_PER_RADIAN_X2;
			
			Data.fov_diag=Math.hypot(Data.fov_width,Data.fov_height);	// hypotenuse of sides of fov
			Data.fov_diag_degrees=Math.atan((0.5*Data.fov_diag)/Data.best_focus)* DEGREES_PER_RADIAN_X2;
			
			// compute rewrites near_limit and far_limit here, and those changed values are the
			// ones that get saved.
			if (Data.near_limit==Data.far_limit){
				if(Data.far_limit<0) Data.near_limit=1000; //1000 mm
				else Data.near_limit=Data.far_limit*0.9;	//avoids division by zero
			}else if (Data.far_limit>0 && Data.near_limit>Data.far_limit){		//swap so that near_limit is the smaller one; a negative far limit means infinity
				b=Data.near_limit;
				Data.near_limit=Data.far_limit;
				Data.far_limit=b;
			}
			
			// Near 914.4 and far 1828.8 give a harmonic mean of 1219.2 mm, which is 4 ft.
			if (Data.far_limit<=0) Data.best_focus=2*Data.near_limit;	//far limit at infinity
			else Data.best_focus=2*Data.near_limit*Data.far_limit/(Data.near_limit+Data.far_limit); //best focus is the harmonic mean
			
			// Sets defocus blur at near_limit equal to the Airy disk N/f and solves for N. For 50
			// mm, near 914.4 and best_focus 1219.2 with f ≈ 745.2, N = 50*sqrt(227137/1069116) ≈
			// 23.
			Data.best_f_stop=Data.focal_length_tc*Math.sqrt(Math.abs(f*(Data.best_focus-Data.near_limit)/(Data.near_limit*(Data.best_focus-Data.focal_length_tc)))); //balances defocus blur against diffraction

			// best_f_stop is kept as the lens f-number; best_f_stop_tc is the value used in the
			// formulas.
			Data.best_f_stop/=Data.teleconverter; //divide by teleconverter so number is normalized
			best_f_stop_tc=best_f_stop*teleconverter;
			
			if (Data.best_focus<=Data.focal_length_tc || Data.best_f_stop==0) best_blur=-1;
			else best_blur=Math.hypot(Math.abs(Data.focal_length_tc*Data.focal_length_tc*(Data.best_focus-Data.near_limit)/(best_f_stop_tc*Data.near_limit*(Data.best_focus-Data.focal_length_tc))),best_f_stop_tc/f)/cameras[camera].coc;

			if (Data.near_limit<0 || Data.best_focus<0) Data.front_focus=-1;
			else Data.front_focus=Data.best_focus-Data.near_limit;

			if (Data.far_limit<0) Data.back_focus=-1;
			else Data.back_focus=Data.far_limit-Data.best_focus;

			if (Data.near_limit<0 || Data.far_limit<0) Data.focus_range=-1;
			else Data.focus_range=Data.front_focus+Data.back_focus;

			Data.magnification=Data.focal_length_tc/(Data.best_focus-Data.focal_length_tc);

			break;
			
		case MODE_FOCUS_STACKING:
			
			if (Data.near_limit==Data.far_limit){
				if(Data.far_limit<0) Data.near_limit=1000; //1000 mm
				else Data.near_limit=Data.far_limit*0.9;	//avoids division by zero
			}else if (Data.far_limit>0 && Data.near_limit>Data.far_limit){		//swap so that near_limit is the smaller one; a negative far limit means infinity
				b=Data.near_limit;
				Data.near_limit=Data.far_limit;
				Data.far_limit=b;
			}
			
			Data.f_a[0]=Data.near_limit;
			Data.f_a[n_i-1]=Data.far_limit;
			
			for (int i=1;i<n_i-1;i++){	//intermediate focus positions are evenly spaced in 1/distance
				// With near 914.4, far 1828.8 and n_i 4, the positions are 914.4, 1097.3, 1371.6
				// and 1828.8. Their reciprocals step by about 0.000182 each.
				double k=(double)(i)/(double)(n_i-1);
				if (Data.far_limit<0) {				//far limit at infinity
					if (k>=1) Data.f_a[i]=-1;
					else Data.f_a[i] = Data.near_limit/(1-k);	//from 1/y=1/N+k(1/F-1/N)
				} else Data.f_a[i] = Data.near_limit/(1-(1-Data.near_limit/Data.far_limit)*k);	//from 1/y=1/N+k(1/F-1/N)
			}
					
			// Only the first pair, f_a[0] and f_a[1], is used to choose the f-stop. It is treated
			// like a best f-stop range whose far limit is f_a[1].
			if (Data.f_a[1]<0) b=f_a[0]*2;
			else b=f_a[0]*2*f_a[1]/(f_a[0]+f_a[1]);

			Data.best_f_stop=f*(b-Data.f_a[0])/(Data.f_a[0]*(b-Data.focal_length_tc));
			Data.best_f_stop=Data.focal_length_tc*Math.sqrt(Math.abs(Data.best_f_stop)); //balances defocus blur against diffraction
	
			Data.best_f_stop/=Data.teleconverter; //divide by teleconverter so number is normalized
			best_f_stop_tc=best_f_stop*teleconverter;

			// near and far limits of the stack at the best f-stop:
			double hd=focal_length_tc*focal_length_tc/(best_f_stop_tc*cameras[camera].coc);	//hyperfocal distance minus focal length
			// hd above allows one CoC of blur with no diffraction allowance, unlike DOF mode.
			// fs_near and fs_far are the limits of the first and last positions at best_f_stop_tc.
			hyperfocal_distance=focal_length_tc+hd;
			
			if (hd+f_a[0]-focal_length_tc==0) fs_near=-1;
			else fs_near=f_a[0]*hd/(hd+f_a[0]-focal_length_tc);
			
			double last=f_a[n_i-1];
			if (last<0) fs_far=-1; 			//last focus position at infinity
			else if (hd-last+focal_length_tc<=0) fs_far=-1;
			else {
				fs_far=last*hd/(hd-last+focal_length_tc);
				if (fs_far>1E9) fs_far=-1;		// treat very large values as infinity
			}
				
			if (fs_far<0 || fs_near<0) fs_range=-1;
			else fs_range=fs_far-fs_near;
			
			if (Data.f_a[1]<=Data.focal_length_tc || Data.best_f_stop==0) best_blur=-1;
			
			else{
				//blur at the best f-stop at a focus point between f_a[0] and f_a[1]:
				double a0 = (Data.f_a[0]+Data.f_a[1] - 2*Data.focal_length_tc);
				// a2 first holds a focus distance between f_a[0] and f_a[1], then is reused for
				// the defocus blur in mm at f_a[0].
				double a2;

				a2 = (Data.f_a[0]*(Data.f_a[1]-Data.focal_length_tc)+ Data.f_a[1]*(Data.f_a[0]-Data.focal_length_tc))/a0;	//focus point between f_a[0] and f_a[1]

				a2 = Data.focal_length_tc*Data.focal_length_tc*(a2-Data.f_a[0])/(best_f_stop_tc*Data.f_a[0]*(a2-Data.focal_length_tc));
				best_blur=Math.hypot(Math.abs(a2),best_f_stop_tc/f)/cameras[camera].coc;

			}
			
			break;
		}
		
		if (resetScale) resetScaleLimits();
		
		// dataView is null until a view registers, so compute can run before any UI exists.
		if (dataView != null) dataView.invalidate();
		
	}
	
	//multipliers for half-stop (2^(1/4)) and third-stop (2^(1/6)) f/# steps
	private static final double HALF_STOP_FACTOR=1.189207115002721;
	private static final double THIRD_STOP_FACTOR=1.122462048309373;
	
	/**
	 * Must run before snapFStop, because the tables hold zeros until filled. Both end at
	 * 0.707*2^7.5 = 128, since 30 half steps and 45 third steps are each 7.5 stops.
	 */
	public static void initFStopValues(){
		double amt=Math.sqrt(0.5);
		for (int i=0;i<31;i++){
			values_half[i] = amt;
			amt*=HALF_STOP_FACTOR;
		}
		
		amt=0.7071067811865475;	//1/sqrt(2)
		for (int i=0;i<46;i++){
			values_third[i] = amt;
			amt*=THIRD_STOP_FACTOR;
		}
		
	}

	
    public static final String[] f_stop_labels = new String[] {
    	
    	"0.7","1","1.4","2","2.8","4","5.6","8","11","16","22","32","45","64","90","128"
    } ;
    
	/**
	 * The sizes 31 and 46 must match the loop counts in initFStopValues and n in snapFStop.
	 */
	public static final double[] values_half = new double[31];		//array of halfstop f/# values

	public static final double[] values_third = new double[46];		//array of thirdstop f/# values
	
	

	public static double snapFStop(double s){
		if (!Data.snap) return s;
		double[] values;
		int n;
		
		if (f_stop_increment!=0) {
			values=Data.values_third; 
			n=46;
		}else{
			values=Data.values_half;
			n=31;
		}
		double s1=values[0];

		// Picks the nearest table entry. On a tie the earlier, smaller value wins because the
		// comparison is strict.
		for (int i=1;i<n;i++){
			if (Math.abs(s-values[i])<Math.abs(s-s1)) s1=values[i];
		}
		
		return s1;
	}
	

	/**
	 * Converts from mm to the display unit, rounds with a step that shrinks with magnitude, and
	 * converts back. 1234 mm is 4.0486 ft, which rounds to 4.05 ft, or 1234.44 mm. Infinity passes
	 * through unchanged. Unlisted units round in mm.
	 */
	public static double snapDistance(double t, int units){
		if (!Data.snap || t < 0) return t;
		double s=0;
		switch (units){
		case UNITS_CM: //cm
			t/=MMPERCM;
			break;
		case UNITS_IN:
			t/=MMPERIN;
			break;
		case UNITS_FT:
			t/=MMPERFT;
			break;
		case UNITS_YD:
			t/=MMPERYD;
			break;
		case UNITS_M:
			t/=MMPERM;
			break;
		}
		
		if (t >= 500) s=10*roundtoint(t/10);
		else if (t >=200) s=5*roundtoint(t/5);
		else if (t >=50) s=roundtoint(t);
		else if (t >=20) s=0.5*roundtoint(t/0.5);
		else if (t >=5) s=0.1*roundtoint(t/0.1);
		else if (t >=2) s=0.05*roundtoint(t/0.05);
		else if (t >=0.5) s=0.01*roundtoint(t/0.01);
		else if (t >=0.2) s=0.005*roundtoint(t/0.005);
		else if (t >=0.05) s=0.001*roundtoint(t/0.001);
		else if (t >=0.02) s=0.0005*roundtoint(t/0.0005);
		else if (t >=0.005) s=0.0001*roundtoint(t/0.0001);
		else s=0.00005*roundtoint(t/0.00005);
				
		
		switch (units){
		case UNITS_CM: //cm
			s*=MMPERCM;
			break;
		case UNITS_IN:
			s*=MMPERIN;
			break;
		case UNITS_FT:
			s*=MMPERFT;
			break;
		case UNITS_YD:
			s*=MMPERYD;
			break;
		case UNITS_M:
			s*=MMPERM;
			break;
		}
		
		return s;
	}
	
	public static void doSnap(){
				
		Data.focal_length=snapDistance(Data.focal_length, Data.UNITS_MM);
		// Derived values are refreshed right after snapping so they agree with the snapped inputs
		// before the next compute.
		Data.focal_length_tc=Data.focal_length*Data.teleconverter;
		if (cameras[camera].enter_fl==1) {
			Data.focal_length_tc/=cameras[camera].cropFactor;
		}

		
		Data.focus_at=snapDistance(Data.focus_at,Data.units);
		
		Data.f_stop=snapFStop(Data.f_stop);
		Data.f_stop_tc=Data.f_stop*Data.teleconverter;
		
		// Rounds to the nearest 0.5, so 1.3 becomes 1.5.
		Data.blur_threshold=0.5*roundtoint(2*Data.blur_threshold);
		
		Data.near_limit=snapDistance(Data.near_limit,Data.units);
		
		Data.far_limit=snapDistance(Data.far_limit,Data.units);
		
		Data.fov=snapDistance(Data.fov,Data.macro_units);
	}
	
	/**
	 * compute reads coc, and focal_length_tc reads cropFactor, so this must run after cameras are
	 * loaded or edited. An unknown method or cameraType leaves coc as it was.
	 */
	public static void updateAllCocValues(){
		
		for (int i=0;i<nCameras;i++){
			
			// update the coc value (for computations)
			
			switch (cameras[i].method){
			
			case 0:	//coc calculated from sensor pixels or film resolution
				
				if (cameras[i].cameraType==0){	//digital
					// A 36 mm, 6000 pixel frame has a 0.006 mm pitch, so an allowableBlur of 2
					// gives a coc of 0.012 mm.
					cameras[i].coc=cameras[i].allowableBlur*cameras[i].frameWidthMm/cameras[i].frameWidthPixels;
				}else if (cameras[i].cameraType==1){	//film
					// 75 lp/mm with allowableBlur 2 gives 2*0.5/75 ≈ 0.0133 mm.
					cameras[i].coc=cameras[i].allowableBlur*0.5/cameras[i].filmResolutionLpmm;
				}
				
				break;
			
			case 1: //coc calculated based on print size & view distance
				
				double vr = cameras[i].visualResolution/60*(Math.PI/180);	//convert from minutes of arc into radians
				double print_resolution = cameras[i].viewingDistance*Math.tan(vr);
				// Only the ratio printSize/viewingDistance matters, so the two must share a unit.
				// The default camera gives 12/(18*tan(1')) ≈ 2292 spots across the print, and a
				// coc of 2*36/2292 ≈ 0.031 mm.
				double pixel_slop = cameras[i].printSize/print_resolution;
				cameras[i].coc=cameras[i].allowableBlur*cameras[i].frameWidthMm/pixel_slop;
				break;
				
			case 2:	 //coc already defined
				
				cameras[i].coc = cameras[i].customCoc;
				break;
			}
			
			
			// For the default camera, 745.2*0.031 ≈ f/23: the f-number where the Airy disk equals
			// coc.
			cameras[i].diffractionLimit=500000.0/(cameras[i].wavelength*1.22)*cameras[i].coc;
			
			// update crop factor
			cameras[i].cropFactor=Math.hypot(24.,36.) /Math.hypot(cameras[i].frameHeightMm,cameras[i].frameWidthMm);
			
			// calculate megapixels
			if (cameras[i].cameraType==0){ 
				// For film, 75 lp/mm gives 150 samples per mm, so 22500 per mm² times 864 mm² ≈
				// 19.4 MP.
				cameras[i].megapixels = cameras[i].frameWidthPixels*cameras[i].frameHeightPixels/1e6;
			}else{
				
				//for film cameras, calculate how many pixels a scanner would need, assuming ideal sampling:
				//1. two samples per line pair
				//2. square the result to go from 1D to 2D
				//3. multiply by the film area
				cameras[i].megapixels = cameras[i].filmResolutionLpmm*4*cameras[i].filmResolutionLpmm
						*(cameras[i].frameWidthMm*cameras[i].frameHeightMm)/1e6;
			}
			
			
		}	
	}
	
	/**
	 * Exchange sort by String.compareTo, which is case-sensitive. Each swap moves camera along
	 * with the object, so the selection stays on the same Camera.
	 */
	public static void sortCameras(){
		if (nCameras<=1) return;
		Camera temp;
		
		for (int i=0;i<nCameras-1;i++){
			for (int k=i+1;k<nCameras;k++){
				if (cameras[i].name.compareTo(cameras[k].name)>0){	//swap them
					temp = cameras[i];
					cameras[i] = cameras[k];
					cameras[k] = temp;
					if (camera==i) camera=k;
					else if (camera==k) camera=i;
				}
			}
		}
		
	}
	
	
	
	/**
	 * s must not be empty. Either '.' or ',' counts as the decimal point. "12.500" becomes "12.5",
	 * "3.000" becomes "3", "-0.00" becomes "0", and "100" is unchanged.
	 */
	public static String removeTrailingZeros(String s){	//trailing zeros after decimal point are removed
		
		// only apply if last char is zero
		int size=s.length();
		
		if (s.charAt(size-1)!='0') return s;
		
		//then find where the decimal point is
		int i;
		for (i=0;i<size;i++){
			if (s.charAt(i)=='.' || s.charAt(i)==',' ) break;
		}
		if (i==size) return s;	//no decimal point was found
		int k=size-1;
		while (k>i && s.charAt(k)=='0') k--;
		size=k+1;
		if (s.charAt(size-1)=='.' || s.charAt(size-1)==',' ) --size;
		
		// special case check for "-0"
		if (s.charAt(0)=='-' && s.charAt(1)=='0' && size==2) return "0";
		
		return s.substring(0, size);
	}

	private static int lineOffset;
	/**
	 * lineOffset is a shared cursor and must be reset to 0 before the first call. A blank line and
	 * the end of input both return "". A final line without '\n' is dropped, which is why
	 * convertStreamToString terminates every line.
	 */
	private static String getLine(String str){  

        String ret = "";
		while (lineOffset < str.length()){
			
			char ch = str.charAt(lineOffset);
			if (lineOffset != 0 || ch != '\uFEFF')	// skip a byte order mark at the start
			{
				if (ch =='\n'){
					++lineOffset;
					return ret;
				}
				ret+=ch;
			}
			++lineOffset;
			
		}
        return "";  
    }  
	
    /**
     * Splits on spaces and tabs. A double-quoted token runs to the line's last quote, so a camera
     * name keeps its spaces and any quotes of its own; it loses the outer quotes, and "" yields an
     * empty token.
     */
    private static String[] parse(String s){
    	
    	int len=s.length();
    	int i=0;
    	StringBuilder sb = new StringBuilder();
    	LinkedList<String> ll_args = new LinkedList<String>();
    	String[] args;
    	
    	while (i<len){
    		
    		sb.setLength(0);
    		
    		//ignore space or tab characters (usually between entries)
    		while (s.charAt(i)==' ' || s.charAt(i)=='\t'){
    			++i;
    			if (i>=len) break;
    		}
    		if (i>=len) break;	//ending is a tab or space character
    		
    		//if string starts with quote, keep going until the last quote, ignoring spaces and tabs in between:
    		if (s.charAt(i)=='"'){
    			++i;
        		if (i>=len) break;	//ending is a lone quote
    			while (i!=s.lastIndexOf('"')){
    				sb.append(s.charAt(i));
    				++i;
            		if (i>=len) break;	//no closing quote
    			}
    			++i;
    		}else{	//not a quote, so just keep going until space or tab:
        		while (s.charAt(i)!=' ' && s.charAt(i)!='\t'){
        			sb.append(s.charAt(i));
        			++i;
            		if (i>=len) break;
           		}
    		}
    		ll_args.addLast(sb.toString());
    	}
    	args=new String[ll_args.size()];
    	i=0;
    	Iterator<String> iter = ll_args.iterator();
    	while (iter.hasNext()){
    		args[i]=iter.next();
    		i++;
    	}
    	return args;
    		
    }
    
    public static double stringToDouble(String s){

    	double r;
    	
    	try {
    		// String.format writes numbers in the default locale, which may use a decimal comma.
    		// The fallback turns "1,50" into 1.5. A second failure throws.
    		r=Double.parseDouble(s);
    	}catch (Exception e){

    		s = s.replaceAll(",", ".");	// accept a comma as decimal separator
    		r=Double.parseDouble(s);

    	}

    	return r;
    }
	
	/**
	 * Fields keep their defaults unless the first line is exactly "DoF 1.0". Unknown keys are
	 * ignored, and an empty line or "end" stops reading. A malformed value throws out of this
	 * method, and fields read before it keep their new values.
	 */
	public static void stringToSettings(String data){
		String s;
		String[] args;
		boolean firstline=true;
		
		lineOffset=0;
		
		for(;;){
			s = getLine(data);
			
			appendLog("line = " + s);
			
			if (s.length()==0) return;
			if (firstline){
				if (s.equals("DoF 1.0")) firstline=false;	//input contains valid data
				else return;	// does not contain valid data
				continue;
			}
			
			args=parse(s);
			appendLog("args[0] = " + args[0]);
			
			if (args[0].equals("end")) return;
			
			else if (args[0].equals("focal_length")) Data.focal_length=stringToDouble(args[1]);
			else if (args[0].equals("teleconverter")) Data.teleconverter=stringToDouble(args[1]);
			else if (args[0].equals("f_stop")) Data.f_stop=stringToDouble(args[1]);
			else if (args[0].equals("near")) Data.near_focus=stringToDouble(args[1]);
			else if (args[0].equals("far")) Data.far_focus=stringToDouble(args[1]);
			else if (args[0].equals("near_limit")) Data.near_limit=stringToDouble(args[1]);
			else if (args[0].equals("far_limit")) Data.far_limit=stringToDouble(args[1]);
			else if (args[0].equals("blur_distance")) Data.blur_distance=stringToDouble(args[1]);
			else if (args[0].equals("focus_at")) Data.focus_at=stringToDouble(args[1]);
			else if (args[0].equals("fov")) Data.fov=stringToDouble(args[1]);
			else if (args[0].equals("blur_threshold")) Data.blur_threshold=stringToDouble(args[1]);
			else if (args[0].equals("maxblur")) Data.maxblur=stringToDouble(args[1]);
			else if (args[0].equals("fl_zoom")) Data.fl_zoom=stringToDouble(args[1]);
			else if (args[0].equals("fov_zoom")) Data.fov_zoom=stringToDouble(args[1]);
			else if (args[0].equals("blur_zoom")) Data.blur_zoom=stringToDouble(args[1]);
			else if (args[0].equals("units")) Data.units=Integer.parseInt(args[1]);
			else if (args[0].equals("macro_units")) Data.macro_units=Integer.parseInt(args[1]);
			else if (args[0].equals("snap")) Data.snap=Integer.parseInt(args[1])!=0;
			else if (args[0].equals("n_i")) Data.n_i=Integer.parseInt(args[1]);
			else if (args[0].equals("mode")) Data.mode=Integer.parseInt(args[1]);
			else if (args[0].equals("f_stop_increment")) Data.f_stop_increment=Integer.parseInt(args[1]);
			else if (args[0].equals("ncameras")){
				Data.nCameras=Integer.parseInt(args[1]);
				Data.camera=Integer.parseInt(args[2]);
			}else if (args[0].equals("camera")){
				// num must be below MAX_CAMERAS. initCameraList has already filled every slot, so
				// no entry is null.
				int num = Integer.parseInt(args[1]);
				Data.cameras[num].name=args[2];
				Data.cameras[num].method=Integer.parseInt(args[3]);
				Data.cameras[num].cameraType=Integer.parseInt(args[4]);
				Data.cameras[num].frameWidthMm=stringToDouble(args[5]);
				Data.cameras[num].frameWidthPixels=Integer.parseInt(args[6]);
				Data.cameras[num].frameHeightMm=stringToDouble(args[7]);
				Data.cameras[num].frameHeightPixels=Integer.parseInt(args[8]);
				Data.cameras[num].filmResolutionLpmm=stringToDouble(args[9]);
				Data.cameras[num].customCoc=stringToDouble(args[10]);
				Data.cameras[num].allowableBlur=stringToDouble(args[11]);
				Data.cameras[num].visualResolution=stringToDouble(args[12]);
				Data.cameras[num].printSize=stringToDouble(args[13]);
				Data.cameras[num].viewingDistance=stringToDouble(args[14]);
				Data.cameras[num].wavelength=stringToDouble(args[15]);
				// enter_fl is optional so that lines with only 16 fields still load, with a
				// default of 0.
				if (args.length>16) Data.cameras[num].enter_fl=Integer.parseInt(args[16]);
				else Data.cameras[num].enter_fl=0;
			}
			
		}
	}	
	
	public static void initSettings(){
		appendLog("initializing parameters");
		
		Data.f_stop_increment=0;
		Data.focal_length_tc=50;
		Data.focal_length=50;
		Data.f_stop_tc=8;
		Data.f_stop=8;
		Data.teleconverter=1;
		Data.near_focus=3*MMPERFT;
		Data.focus_at=4*MMPERFT;
		Data.far_focus=6*MMPERFT;
		Data.near_limit=3*MMPERFT;
		Data.far_limit=6*MMPERFT;
		Data.fov=20;
		Data.n_i=4;
		Data.blur_distance=6*MMPERFT;
		Data.units = Data.UNITS_FT;
		Data.macro_units = Data.UNITS_MM;
		Data.mode = Data.MODE_DOF;
		Data.maxblur=16;
		Data.snap=true;
		Data.blur_threshold=1;
		Data.fl_zoom=5;
		Data.fov_zoom=5;
		Data.blur_zoom=5;
		Data.camera=0;
		Data.nCameras=1;

		appendLog("initializing camera list");
				
		// Replaces every Camera, so any earlier camera data is lost. Camera 0's coc stays 0 until
		// updateAllCocValues runs.
		Data.initCameraList();
		
		Data.cameras[0] = new Camera();
		Data.cameras[0].name="Generic 35mm (Sharp print)";
		Data.cameras[0].cameraType=1;
		Data.cameras[0].enter_fl=0;
		Data.cameras[0].method=1;
		Data.cameras[0].frameWidthMm=36;
		Data.cameras[0].frameHeightMm=24;
		Data.cameras[0].frameWidthPixels=6000;
		Data.cameras[0].frameHeightPixels=4000;
		Data.cameras[0].filmResolutionLpmm=75;
		Data.cameras[0].customCoc=0.033;
		Data.cameras[0].visualResolution=1.0;
		Data.cameras[0].allowableBlur=2;
		Data.cameras[0].printSize=12;
		Data.cameras[0].viewingDistance=18;
		Data.cameras[0].wavelength=550;
		
	}
	
	public static String convertStreamToString(InputStream is)
			throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(is, "utf8"));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = in.readLine()) != null) {
			// readLine strips "\r" and "\n", so lines reach getLine as plain "\n"-terminated text.
			// Closing the reader also closes is.
			sb.append(line).append("\n");
		}
		in.close();
		return sb.toString();
	}
	
	public static void loadState(){
		
		String s = "";
		
		appendLog("initializing settings");
		// Defaults are set first. A missing folder, a missing file or a read error leaves s empty,
		// so the defaults stand.
		initSettings();
		
		appendLog("ExternalStorageDirectory = "+Environment.getExternalStorageDirectory());
		File dir = new File(Environment.getExternalStorageDirectory(), "DoF");
		
		if (dir.exists()){	
			
			File settingsfile = new File(dir, "DoF.txt");
			
			try
			{
				if (settingsfile.exists()){
					try (FileInputStream stream = new FileInputStream(settingsfile)) {
						s = convertStreamToString(stream);
					}
				}
			}
			catch (Exception e) {}
		}
		appendLog("File contents = " + s);

		appendLog("stringToSettings");
		stringToSettings(s);
	}
	
	
	public static String settingsToString(){
		String s;

        // The header must match the check in stringToSettings exactly. Mode and unit codes are
        // stored as ints, so renumbering the constants changes what saved files mean.
        s = "DoF 1.0\n" +
				String.format("f_stop_increment %d\n",f_stop_increment);
        s+= String.format("focal_length %.2f\n",Data.focal_length);
        s+= String.format("teleconverter %.5f\n",Data.teleconverter);
		s+= String.format("f_stop %.5f\n",Data.f_stop);
		s+= String.format("blur_threshold %.5f\n",Data.blur_threshold);
		s+= String.format("units %d\n",Data.units);
		s+= String.format("macro_units %d\n",Data.macro_units);
		s+= String.format("snap %d\n",Data.snap ? 1 : 0);
		s+= String.format("maxblur %.2f\n",Data.maxblur);
		s+= String.format("fl_zoom %.2f\n",Data.fl_zoom);
		s+= String.format("fov_zoom %.2f\n",Data.fov_zoom);
		s+= String.format("blur_zoom %.2f\n",Data.blur_zoom);
		s+= String.format("near %.2f\n",Data.near_focus);
		s+= String.format("focus_at %.2f\n",Data.focus_at);
		s+= String.format("far %.2f\n",Data.far_focus);
		s+= String.format("near_limit %.2f\n",Data.near_limit);
		s+= String.format("far_limit %.2f\n",Data.far_limit);
		s+= String.format("blur_distance %.2f\n",Data.blur_distance);
		s+= String.format("fov %.2f\n",Data.fov);
		s+= String.format("n_i %d\n",Data.n_i);
		s+= String.format("mode %d\n",Data.mode);
		s+= String.format("ncameras %d %d\n",Data.nCameras,Data.camera);

		for (int i=0;i<Data.nCameras;i++){
    		// The name is quoted so parse keeps its spaces. Only the first nCameras entries are
    		// written, and derived fields such as coc are recomputed instead of stored.
    		s+= String.format("camera %d \"%s\" %d %d %.2f %d %.2f %d %.2f %.5f %.3f %.3f %.3f %.3f %.2f %d\n",
    				i, Data.cameras[i].name, Data.cameras[i].method, Data.cameras[i].cameraType, Data.cameras[i].frameWidthMm,
    				Data.cameras[i].frameWidthPixels, Data.cameras[i].frameHeightMm, Data.cameras[i].frameHeightPixels,
    				Data.cameras[i].filmResolutionLpmm, Data.cameras[i].customCoc, Data.cameras[i].allowableBlur,
    				Data.cameras[i].visualResolution,Data.cameras[i].printSize, Data.cameras[i].viewingDistance,
    				Data.cameras[i].wavelength, Data.cameras[i].enter_fl);
    	}
		s+= String.format("end\n");
		
		
		return s;
	}
	
	public static void saveState(){
		
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			try
			{
		  	 	File dir = new File(Environment.getExternalStorageDirectory()+"/DoF");
		    	dir.mkdirs();
		    	
		    	// Keeps one earlier copy. The old backup is deleted first so the rename does not
		    	// depend on overwrite behaviour. If writing then fails, the backup holds the
		    	// previous settings.
		    	File backup = new File(dir, "DoF Backup.txt");
		    	if (backup.exists()){
		    		backup.delete();
		    	}
		    	File current = new File(dir, "DoF.txt");
		    	if (current.exists()){
		    		current.renameTo(new File(dir, "DoF Backup.txt"));
		    	}
		    	File f = new File(dir, "DoF.txt");
		    	f.createNewFile();
		    	try (FileOutputStream fOut = new FileOutputStream(f);
		    			OutputStreamWriter myOutWriter =  new OutputStreamWriter(fOut, "utf8")) {
		    		myOutWriter.append(settingsToString());
		    	}
			}catch (Exception e){}

	    }		
		
	}

	public static void appendLog(String text) {
	}
	
	/**
	 * Rounds half away from zero: 2.5 gives 3 and -2.5 gives -3. Out-of-range values saturate at
	 * the int limits.
	 */
	public static int roundtoint(double d){
		if (d<0) return (int)(d-0.5);
		else return (int)(d+0.5);
	}


	static public class Camera{
		String name;
		int cameraType; 				//0 for digital, 1 for film
		int enter_fl;					//1: focal length is divided by the crop factor
		int method;							//0 for pixel/lpmm method, 1 for visual resolution method, 2 for custom coc
		int frameWidthPixels;
		int frameHeightPixels;
		double frameWidthMm;
		double frameHeightMm;
		double filmResolutionLpmm;
		double customCoc;
		double allowableBlur;
		double visualResolution; 			//in arcmin
		double printSize;
		double viewingDistance;
		double wavelength;					//in nm
		/**
		 * In mm, like frameWidthMm. It is derived by updateAllCocValues and is not saved.
		 */
		double coc;
		double diffractionLimit;
		double megapixels;
		double cropFactor;
	}
		
}
