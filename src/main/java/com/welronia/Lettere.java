/*
 * Runs a letter-matching game on one screen. A question picture slides in, up to three answer
 * balloons float on looping animators of random speed, and tapping a balloon plays its sound
 * followed by either praise or an error sound. Control passes through callbacks: the intro
 * animation loads the first level, and each correct tap runs a MediaPlayer chain. When that chain
 * ends, it updates the five-dot progress bar and starts a 500 ms timer, which either swaps in
 * another random level or, once five answers are right, starts balloons, clapping hands and
 * applause and then closes the screen. The flags indovinato and animazioneInCorso are shared by
 * the click listeners and the sound callbacks, and they gate taps. The lifecycle methods keep the
 * float animators, the applause and a foreground flag in step with visibility.
 */
package com.welronia;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;

import com.plattysoft.leonids.ParticleSystem;

/**
 * All round state lives in fields because the anonymous listeners, timers and sound threads below
 * read and write it directly instead of receiving it as arguments.
 */
public class Lettere extends Activity {

	/**
	 * Kept as a field so the anonymous listeners and threads can reach the Activity for system
	 * services, preferences and MediaPlayer.create.
	 */
	private Context context = this;	
	private LayoutInflater inflater = null;
	private View layout = null;
    
	/**
	 * Each timer is kept so that fermoCountdown can cancel it. entrata loads the next level,
	 * uscita chooses between the next level and the celebration, festeggia_fine closes the screen,
	 * and ritardo delays the opening instruction sound.
	 */
	private CountDownTimer count_down_cambio_entrata;
	private CountDownTimer count_down_cambio_uscita;
	private CountDownTimer count_down_festeggia_fine;
	private CountDownTimer ritardo ;
	
    private RelativeLayout schermo;
    private Button home;
    private ImageView livello_1;
    private ImageView livello_2;
    private ImageView livello_3;
    private ImageView livello_4;
    private ImageView livello_5; 
    private ImageView icon_suono;
    private ImageView icon_lingua;
    
    private LinearLayout barra_livelli;
    private LinearLayout ll_opzione_1;
    private LinearLayout ll_opzione_2;
    private LinearLayout ll_opzione_3;
    
    private ImageView domanda;
    private ImageView opzione_1;
    private ImageView opzione_2;
    private ImageView opzione_3;
    private ImageView hand_sx;
    private ImageView hand_dx;
    
    /**
     * The three option pulses are separate instances of the same resource so each balloon runs its
     * own pulse. anim_shake is shared by the progress dots and anim_shake_icon_sound by the sound
     * icon.
     */
    private Animation domanda_iniziale;
    private Animation anim_shake_opz_1;
    private Animation anim_shake_opz_2;
    private Animation anim_shake_opz_3;    
    private Animation slide_in_top_delay;
    private Animation slide_out_top;
    private Animation shake_error;   
    private Animation anim_shake;
    private Animation anim_shake_icon_sound;  
    private Animation fade_in;
    
    //set di random float animazione
    private AnimatorSet set_1;
    private AnimatorSet set_2;
    private AnimatorSet set_3;
    /**
     * Rebuilt for every level in settaImmagini; these fields only hold the most recent animators.
     */
    private ObjectAnimator animation_Y_1;
    private ObjectAnimator animation_Y_2;
    private ObjectAnimator animation_Y_3;
    private ObjectAnimator animation_X_1;
    private ObjectAnimator animation_X_2;
    private ObjectAnimator animation_X_3;  
    
    /**
     * Screen size in pixels, read once in inizializzaVariabile and used only to size the exit
     * popup.
     */
    private int larghezza;
    private int altezza;
    
    /**
     * Replaced by a new window on every lanciaPopupUscita call; onDestroy dismisses it if it is
     * still showing.
     */
    private PopupWindow pw;
    /**
     * Filled only by festeggiaFine, so it stays null unless the celebration has started; onDestroy
     * checks for that.
     */
    private ParticleSystem[] emettitori;
 
    //livello preso a random
    private GameLevel livelli;
    /**
     * Boxed copy of the sound preference, reloaded by settaIcone. onResume calls settaIcone right
     * after onCreate, so the field is set before the one-second intro delay reads it.
     */
    private Boolean suonoAttivo;
    
    /**
     * The goal is 5 correct answers. cronometroCambioUscita compares the running count against it
     * for equality.
     */
    private int numeroLivelliDaSuperare;
    private int numeroLivelliSuperati;
    /**
     * Level number bounds passed to Utility.getRandomInteger; inizializzaVariabile sets them by
     * build type.
     */
    private int minimo;
    private int massimo;
    /**
     * Both fields start at 0, so the first getNextLivello call always draws a number at least
     * once.
     */
    private int livelloCorrente;
    private int ultimoLivelloGiocato;
    
    /**
     * True from a correct tap until cronometroCambioEntrata loads the next level; while true,
     * every balloon tap is ignored.
     */
    private boolean indovinato;
    /**
     * True while a tap's sound chain is playing; either chain clears it in its last completion
     * callback.
     */
    private boolean animazioneInCorso;
    
    //thread audio
    private Thread playSuono;
    /**
     * Each sound thread is kept so that interrompiPendingThreads can interrupt it before a new one
     * starts.
     */
    private Thread playSuonoIniziale;
    private Thread playSuonoIndovinato;
    private Thread playSuonoSbagliato;
    
    //flag se ha compiuto almeno 5 quadri
    private boolean giocoCompletato=false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		//recupero le informazioni sulla lingua
		Utility.settaLingua(context, SharedPreferencesManager.getCurrentLanguage(context));	
	    // The stored language is applied before setContentView, so the layout is inflated after
	    // the locale change.
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.lettere);	    
	    
	    // Views and animations must be bound first, because domandaIniziale immediately starts
	    // animating domanda.
	    inizializzaVariabile();	    
	    domandaIniziale();
	    
	}
	
	
	private void domandaIniziale(){	
		
	    domanda.setVisibility(View.VISIBLE);
	    domanda.setImageResource(R.drawable.xxx);
	    // The listener is attached after startAnimation and still receives onAnimationStart,
	    // because a view animation begins on the view's next draw.
	    domanda.startAnimation(domanda_iniziale);
	    domanda_iniziale.setAnimationListener(new Animation.AnimationListener() {
	    	
	    	@Override public void onAnimationStart(Animation arg0) {	    		
	    		// The spoken instruction plays one second after the intro begins; the 500 ms ticks
	    		// do nothing.
	    		avviaConRitardo(1000,500);
	    	}
	    	@Override public void onAnimationRepeat(Animation arg0) {}
	    	@Override public void onAnimationEnd(Animation arg0) {	    		
	    		
	    		// Clearing the image with resource 0 leaves domanda empty until settaImmagini sets
	    		// the level's picture.
	    		domanda.setImageResource(0);
     		   	domanda.setVisibility(View.GONE);    		   	
	    		
	    		// The sound and home controls get their listeners only after the intro, so taps on
	    		// them during the intro do nothing.
	    		settaListener();
	    		settaIcone();    
	    		barra_livelli.startAnimation(fade_in);	    		
	    			    		
	    		// This is the first level load; every later load comes from
	    		// cronometroCambioEntrata.
	    		caricaLivelli(getNextLivello());
	    		
	    	}
	    });   	 	    	    	
	    
	}

	/**
	 * Plays the instruction clip on a new thread, only when sound is on. With sound off, nothing
	 * plays here; no silent clip is used.
	 */
	public void playSuonoIniziale(){
		
		//suono con consegna operazione iniziale
		if(suonoAttivo) {
		    
			// Interrupts the tap-sound threads first; the intro thread itself is not in the list
			// that method interrupts.
			interrompiPendingThreads();
			
			playSuonoIniziale = new Thread(new Runnable() {
				@Override public void run() {
					    		    							   
		    		MediaPlayer mp = MediaPlayer.create(context,R.raw.con_che_lettera_inizia);
		    		mp.start();	
		    		
		    		mp.setOnCompletionListener(new OnCompletionListener() {					    
		    			   public void onCompletion(MediaPlayer mp) {
		    				   // The player is released in its own completion callback, so each
		    				   // playback frees the MediaPlayer it created.
		    				   mp.release();
					     }
					});	
					
				   }					   
				}, "playSuonoIniziale");
		    	
		    	playSuonoIniziale.start();
		}
		
	}

	/**
	 * Wraps a CountDownTimer that does nothing on ticks and plays the intro sound at the end. The
	 * timer is kept in ritardo so fermoCountdown can cancel it if the screen closes first.
	 */
	private void avviaConRitardo( int durata,int intervallo ){
	    ritardo = new CountDownTimer(durata,intervallo){

			@Override public void onTick(long arg0) {}
			@Override public void onFinish() {
				//suono con consegna operazione iniziale
				playSuonoIniziale();	
			}
	    }.start();
	}
	
	/**
	 * Draws until the number differs from the last level played, so the same level never appears
	 * twice in a row. For example, if the last level was 17 and the draw gives 17 again, the loop
	 * draws once more. It returns the new number and also stores it in both fields.
	 */
	private int getNextLivello() {
		
		while ( livelloCorrente == ultimoLivelloGiocato ) {			
			livelloCorrente = Utility.getRandomInteger(minimo,massimo);			
		}
		
		ultimoLivelloGiocato=livelloCorrente;

		return livelloCorrente;		
	}

	/**
	 * Binds every view and loads every animation once, and resets the round counters. It must run
	 * before anything touches domanda, the sets or the progress dots.
	 */
	private void inizializzaVariabile() {
		
		schermo = (RelativeLayout)findViewById(R.id.my_frame_lettere); 
		
		altezza = getResources().getDisplayMetrics().heightPixels;
	    larghezza = getResources().getDisplayMetrics().widthPixels;
		
	    // The free build draws level numbers from 1 to 214, the other build from 1 to 366, using
	    // the bounds Utility.getRandomInteger applies.
	    if(Constants.isFree()){
	    	minimo=1;
		    massimo=214;
		    
	    }else{
	    	minimo=1;
		    massimo=366;
	    }	
	    
	    indovinato= false;
	    ultimoLivelloGiocato=0;
	    livelloCorrente=0;
	    animazioneInCorso=false;
		numeroLivelliSuperati = 0;
		numeroLivelliDaSuperare = 5;
	    
		icon_suono=(ImageView)findViewById(R.id.icon_suono);
		home = (Button)findViewById(R.id.home);
		
		barra_livelli = (LinearLayout)findViewById(R.id.barra_livelli);
		ll_opzione_1 = (LinearLayout)findViewById(R.id.ll_opzione_1);
		ll_opzione_2 = (LinearLayout)findViewById(R.id.ll_opzione_2);
		ll_opzione_3 = (LinearLayout)findViewById(R.id.ll_opzione_3);
		
		livello_1 = (ImageView)findViewById(R.id.livello_1);
		livello_2 = (ImageView)findViewById(R.id.livello_2);
		livello_3 = (ImageView)findViewById(R.id.livello_3);
		livello_4 = (ImageView)findViewById(R.id.livello_4);
		livello_5 = (ImageView)findViewById(R.id.livello_5);
		
		hand_sx = (ImageView)findViewById(R.id.hand_sx);
		hand_dx = (ImageView)findViewById(R.id.hand_dx);
		
	    domanda = (ImageView)findViewById(R.id.domanda);
	    opzione_1 = (ImageView)findViewById(R.id.opzione_1);
	    opzione_2 = (ImageView)findViewById(R.id.opzione_2);
	    opzione_3 = (ImageView)findViewById(R.id.opzione_3);
	    
	    // Each Animation is loaded once and reused on every level, so listeners attached later
	    // replace earlier ones on the same object.
	    domanda_iniziale = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_in_fade_in_scale_out_fade_out);
	    anim_shake =  AnimationUtils.loadAnimation(getApplicationContext(),R.anim.scale_in_out);
	    anim_shake_opz_1 =  AnimationUtils.loadAnimation(getApplicationContext(),R.anim.scale_in_out);
	    anim_shake_opz_2 =  AnimationUtils.loadAnimation(getApplicationContext(),R.anim.scale_in_out);
	    anim_shake_opz_3 =  AnimationUtils.loadAnimation(getApplicationContext(),R.anim.scale_in_out);
	    slide_in_top_delay = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_top_delay);
	    slide_out_top = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_top);
	    fade_in =  AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
	    shake_error = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake_error);
	    anim_shake_icon_sound =  AnimationUtils.loadAnimation(getApplicationContext(),R.anim.scale_in_out);
	    
	    //set delle animazioni
	    set_1 = new AnimatorSet();
	    set_2 = new AnimatorSet();
	    set_3 = new AnimatorSet();
	    
	    icon_lingua = (ImageView)findViewById(R.id.icon_lingua);
	    

	}
	//collego i listener al layout
	private void settaListener() {		
		icon_suono.setOnClickListener( new View.OnClickListener()  {public void onClick(View v) {cambiaSuono();}});
		// The home button opens the same exit popup as the back key.
		home.setOnClickListener( new View.OnClickListener()  {public void onClick(View v) {lanciaPopupUscita();}});			
		
	}

	/**
	 * Toggles sound only when the icon's pulse ends. setAnimationListener replaces the previous
	 * listener, so repeated taps do not stack handlers.
	 */
	private void cambiaSuono() {
		
		icon_suono.startAnimation(anim_shake_icon_sound);
		
		anim_shake_icon_sound.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationEnd(Animation arg0) {
				
				if(suonoAttivo){
					SharedPreferencesManager.setSuonoTasti(context, false);
					// The value is read back from preferences rather than assigned directly, so
					// the field matches what is stored.
					suonoAttivo = SharedPreferencesManager.getSuonoTasti(context);
					
					//abbasso il volume dell'applauso
					if(giocoCompletato)PlaySuonoApplauso.abbassaVolume();

				}else{
					SharedPreferencesManager.setSuonoTasti(context, true);
					suonoAttivo = SharedPreferencesManager.getSuonoTasti(context);
					
					//alzo oppure faccio partire
					playOppureRiprendiApplauso();
					
				}
				//applico il cambio di icona
				settaIcone();				
			}
		    @Override public void onAnimationRepeat(Animation arg0) {}
			@Override public void onAnimationStart(Animation arg0) {}
		});
		
	}
	
	/**
	 * Reloads suonoAttivo from preferences and updates both icons from stored settings. It runs on
	 * every resume and after every sound toggle, so the icons follow changes made elsewhere.
	 */
	private void settaIcone() {
		suonoAttivo = SharedPreferencesManager.getSuonoTasti(context);			
		//setto la giusta immagine del suono
		if(suonoAttivo) icon_suono.setImageResource(R.drawable.sound_on);
		else icon_suono.setImageResource(R.drawable.sound_off);
		
		
		//setto la bandierina della lingua
		String lingua_corrente = SharedPreferencesManager.getCurrentLanguage(context);
		// Any stored language other than it, including en, shows the GB flag.
		if(lingua_corrente.toLowerCase().equals("en"))
			this.icon_lingua.setImageResource(R.drawable.bandierina_gb);
		else if(lingua_corrente.toLowerCase().equals("it"))
		    this.icon_lingua.setImageResource(R.drawable.bandierina_it);
		else this.icon_lingua.setImageResource(R.drawable.bandierina_gb);
		
	}
	
	/**
	 * Builds a fresh GameCore and asks it for this level of the letters board. If that call
	 * throws, livelli stays null, the error is logged, and settaImmagini is still called with it.
	 */
	private void caricaLivelli(int numeroLivello) {
		
		livelli = null;//flush the past						
		GameCore gc= new GameCore(this);		
		try {	
			livelli= gc.getInfoQuadro(Utility.QuadroLettere,numeroLivello);		
		} catch (Exception e) { 
			Log.e("LETTERE","caricaLivelli "+e.getMessage() );
		}
		settaImmagini(livelli);
		
	}
	/**
	 * Fills the question and up to three answer balloons for the current level and attaches a tap
	 * handler to each shown balloon. An option whose image id is not positive is skipped
	 * completely: no image, no animation, no listener and no visible container. Any exception is
	 * logged, and the screen stays as far as it got.
	 */
	private void settaImmagini(GameLevel livelli) {
		try{
			
		    //calcola il valore massimo in pixel che può raggiungere la mezza pallina
		    int valore_massimo = 0;
		    // The rise limit is negative because upward translation is negative. For example, with
		    // a height of 1920 px, a phone gets 1920/2 * -1 = -960 and a tablet gets 1920/3 * -1 =
		    // -640.
		    if(Utility.isTablet(this)) valore_massimo=getResources().getDisplayMetrics().heightPixels/3 *-1;
		    else valore_massimo=getResources().getDisplayMetrics().heightPixels/2 *-1;
		       
		    	
		    //pulisco le immagini delle opzioni		   
		    opzione_1.setImageResource(0);
		    opzione_2.setImageResource(0);
		    opzione_3.setImageResource(0);
		
		    //metto l'immagine della domanda
		    int domanda_id = Utility.getImmagineId(this,livelli.domanda);	
		
		    // An id of 0 or less means no image was found, so the question picture is not changed
		    // or animated.
		    if(domanda_id > 0){ 
		    	domanda.setImageResource(domanda_id);	
		    	domanda.startAnimation(slide_in_top_delay);
		    	domanda.setVisibility(View.VISIBLE);
		    }
		
		
		    //espongo l'immagine delle risposte
		    int opz_1 = Utility.getImmagineId(this,livelli.opz_1);
		    int opz_2 = Utility.getImmagineId(this,livelli.opz_2);
		    int opz_3 = Utility.getImmagineId(this,livelli.opz_3);	
		     		   
		    //rendo esposto il linear layout che contiene l'immagine
		    if( opz_1>0 ) {
		 	
		    	//per ogni opzione alzo dei palloncini aventi le risposte
		    	opzione_1.setImageResource(opz_1);
		    	opzione_1.setVisibility(View.VISIBLE);
		
		    	//animazione salita
		    	set_1.cancel();
		    	set_1 = new AnimatorSet();    
		    	// The Y animator runs from 0 to the negative limit and back, forever, so the
		    	// balloon rises and sinks. Its duration is drawn between 3000 and 5000 ms, which
		    	// gives each balloon its own speed.
		    	animation_Y_1 = ObjectAnimator.ofFloat(opzione_1, "translationY",0,valore_massimo);
		    	animation_Y_1.setDuration(Utility.getRandomInteger(3000, 5000));
		    	animation_Y_1.setRepeatCount(ObjectAnimator.INFINITE);
		    	animation_Y_1.setRepeatMode(ObjectAnimator.REVERSE);
		    	animation_Y_1.setInterpolator(new LinearInterpolator());
		    	animation_Y_1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
		    	    public void onAnimationUpdate(ValueAnimator animation) {
		    	        float val = (Float)animation.getAnimatedValue();
		    	        opzione_1.setTranslationY(val);
		    	    }
		    	});
		    	    		
		    	    		
		    	// The balloon sways 100 px to each side on a separate random duration between 4000
		    	// and 6000 ms. Because this period differs from the Y period, the path keeps
		    	// shifting.
		    	animation_X_1 = ObjectAnimator.ofFloat(opzione_1, "translationX",-100,100);
		    	animation_X_1.setDuration(Utility.getRandomInteger(4000, 6000));
		    	animation_X_1.setRepeatCount(ObjectAnimator.INFINITE);
		    	animation_X_1.setRepeatMode(ObjectAnimator.REVERSE);
		    	animation_X_1.setInterpolator(new LinearInterpolator());
		    	animation_X_1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
		    	    public void onAnimationUpdate(ValueAnimator animation) {
		    	        float val = (Float)animation.getAnimatedValue();
		    	        opzione_1.setTranslationX(val);
		    	    }
		    	});
		    	    		
		    	    		
		    	// Both axes start together in one set, which settaImmagini cancels on the next
		    	// level and setsStop cancels on onStop.
		    	set_1.play(animation_Y_1).with(animation_X_1);          
		    	set_1.start();		    
			    	    		    	    		
		    	//al click della prima opzione		    	    		
		    	opzione_1.setOnClickListener( new View.OnClickListener()  {
		    	public void onClick(View v)  {
		    	        	
		    		// Taps are ignored while a sound chain runs and after the level is solved.
		    		if(!animazioneInCorso ){
		    			if(!indovinato){
		    	        		
		    		        //faccio vibrare il telefono per 50 millisecondi
		    		       	((Vibrator) context.getSystemService(VIBRATOR_SERVICE)).vibrate(50);	    		
		    		        				        				        		
		    		        //in funzione della soluzione memorizzo				
		    		        if( livelli.opz_1.equals(livelli.sol) ) {
		    		        	opzione_1.startAnimation(anim_shake_opz_1);	
		    		        	opzione_1.setImageResource(domanda_id);
		    		        	opzione_1.postInvalidate();
		    		        	playSuonoThread(Utility.pulisciNomeMp3(livelli.opz_1),true);
		    		        	//faccio partire particelle che di stella
		    		        	ParticleSystem particelle_di_giusto=new ParticleSystem(Lettere.this, 50, R.drawable.stella, 1000).setFadeOut(1000).setSpeedRange(0.1f,0.3f);
		    		        	particelle_di_giusto.oneShot(opzione_1, 100);
		    		        	// playSuonoThread has already set animazioneInCorso, so from here
		    		        	// both guards block taps until the praise chain and the level
		    		        	// change finish.
		    		        	indovinato=true;
		    		        }
		    		        else {
		    		        	//attivo l'animazione per il colore rosso
		    		        	playSuonoThread(Utility.pulisciNomeMp3(livelli.opz_1),false);
		    		        	opzione_1.startAnimation(shake_error);
		    		        }
		    			}
		    		}
		    	        
			    }		
		    	});
			    	
		    }
		    // Same setup as the first option, with its own set, animators and success pulse.
		    if(opz_2 > 0) {
		
			    //per ogni opzione alzo dei palloncini aventi le risposte	
			    opzione_2.setImageResource(opz_2);
			    opzione_2.setVisibility(View.VISIBLE);		
			    		
			    //animazione salita
			    set_2.cancel();
			    set_2 = new AnimatorSet();    
			    animation_Y_2 = ObjectAnimator.ofFloat(opzione_2, "translationY",0,valore_massimo);
			    animation_Y_2.setDuration(Utility.getRandomInteger(3000, 5000));
			    animation_Y_2.setRepeatCount(ObjectAnimator.INFINITE);
			    animation_Y_2.setRepeatMode(ObjectAnimator.REVERSE);
			    animation_Y_2.setInterpolator(new LinearInterpolator());
			    animation_Y_2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			        public void onAnimationUpdate(ValueAnimator animation) {
			            float val = (Float)animation.getAnimatedValue();
			            opzione_2.setTranslationY(val);
			        }
			    });
			    		
			    		
			    animation_X_2 = ObjectAnimator.ofFloat(opzione_2, "translationX",-100,100);
			    animation_X_2.setDuration(Utility.getRandomInteger(4000, 6000));
			    animation_X_2.setRepeatCount(ObjectAnimator.INFINITE);
			    animation_X_2.setRepeatMode(ObjectAnimator.REVERSE);
			    animation_X_2.setInterpolator(new LinearInterpolator());
			    animation_X_2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			        public void onAnimationUpdate(ValueAnimator animation) {
			            float val = (Float)animation.getAnimatedValue();
			            opzione_2.setTranslationX(val);
			        }
			    });
			    		
			    		
			    set_2.play(animation_Y_2).with(animation_X_2);	      
			    	    		   
	    	    set_2.start();

			    //al click della seconda opzione	    
		    	opzione_2.setOnClickListener( new View.OnClickListener()  {
			    	public void onClick(View v)   {
			    		
		    		if(!animazioneInCorso ) {	
		    			if(!indovinato){
			    	        		
				    		            
				        //faccio vibrare il telefono per 50 millisecondi
				       	((Vibrator) context.getSystemService(VIBRATOR_SERVICE)).vibrate(50);
				 
				        //in funzione della soluzione memorizzo				
				        if( livelli.opz_2.equals(livelli.sol) ){ 
				        	opzione_2.startAnimation(anim_shake_opz_2);
				        	opzione_2.setImageResource(domanda_id); 
				        	opzione_2.postInvalidate();		    				        	
				        	playSuonoThread(Utility.pulisciNomeMp3(livelli.opz_2),true);
				        	//faccio partire particelle che di stella
				        	ParticleSystem particelle_di_giusto=new ParticleSystem(Lettere.this, 50, R.drawable.stella, 1000).setFadeOut(1000).setSpeedRange(0.1f,0.3f);
				        	particelle_di_giusto.oneShot(opzione_2, 100);
				        	indovinato=true;
				        }
				        else {
				        	//attivo l'animazione per il colore rosso
				        	playSuonoThread(Utility.pulisciNomeMp3(livelli.opz_2),false);
				        	opzione_2.startAnimation(shake_error); 
				        }
		    		}
		    		}
				}		
				});


			    	
		    }
		    // Same setup as the first option, with its own set, animators and success pulse.
		    if(opz_3 > 0) {
			    	
			    //per ogni opzione alzo dei palloncini aventi le risposte 	
			    opzione_3.setImageResource(opz_3);
			    opzione_3.setVisibility(View.VISIBLE);
			
			    //animazione salita  
			    set_3.cancel();
			    set_3 = new AnimatorSet();    
			    animation_Y_3 = ObjectAnimator.ofFloat(opzione_3, "translationY",0,valore_massimo);
			    animation_Y_3.setDuration(Utility.getRandomInteger(3000, 5000));
			    animation_Y_3.setRepeatCount(ObjectAnimator.INFINITE);
			    animation_Y_3.setRepeatMode(ObjectAnimator.REVERSE);
			    animation_Y_3.setInterpolator(new LinearInterpolator());
			    animation_Y_3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			        public void onAnimationUpdate(ValueAnimator animation) {
			            float val = (Float)animation.getAnimatedValue();
			            opzione_3.setTranslationY(val);
			        }
			    });
			    		
			    		
			    animation_X_3 = ObjectAnimator.ofFloat(opzione_3, "translationX",-100,100);
			    animation_X_3.setDuration(Utility.getRandomInteger(4000, 6000));
			    animation_X_3.setRepeatCount(ObjectAnimator.INFINITE);
			    animation_X_3.setRepeatMode(ObjectAnimator.REVERSE);
			    animation_X_3.setInterpolator(new LinearInterpolator());
			    animation_X_3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			        public void onAnimationUpdate(ValueAnimator animation) {
			            float val = (Float)animation.getAnimatedValue();
			            opzione_3.setTranslationX(val);
			        }
			    });
			    		
			    		
			    set_3.play(animation_Y_3).with(animation_X_3);	      
			    set_3.start();
			    		   
		    	//al click della terza opzione
			    opzione_3.setOnClickListener( new View.OnClickListener()  {
				
		    	public void onClick(View v)   {
			    	 
		    		if(!animazioneInCorso  ) {	
		    			if(!indovinato){	
			    	        	
			        	//faccio vibrare il telefono per 50 millisecondi
			        	((Vibrator) context.getSystemService(VIBRATOR_SERVICE)).vibrate(50);
			        				        				        		
			        	//in funzione della soluzione memorizzo				
			        	if( livelli.opz_3.equals(livelli.sol) ) {
			        		opzione_3.startAnimation(anim_shake_opz_3);
			        	    opzione_3.setImageResource(domanda_id);
			        	    opzione_3.postInvalidate();		               	
			        	    playSuonoThread(Utility.pulisciNomeMp3(livelli.opz_3),true);
			        	    //faccio partire particelle che di stella
			        	    ParticleSystem particelle_di_giusto=new ParticleSystem(Lettere.this, 50, R.drawable.stella, 1000).setFadeOut(1000).setSpeedRange(0.1f,0.3f);
			        	    particelle_di_giusto.oneShot(opzione_3, 100);
			        	    indovinato=true;
			        	}
			        	else {
			       		    	//attivo l'animazione per il colore rosso
			        		playSuonoThread(Utility.pulisciNomeMp3(livelli.opz_3),false);
			        		opzione_3.startAnimation(shake_error); 
			        	}
			    	        	
			    }
			    	   
		    		}
			    }		
			    	});
			    
			    
		    }
	    		    	    		    	
		    // The containers are shown last. cambiaQuadro hides them between levels, so each level
		    // has to show them again.
		    if(opz_1 > 0 )ll_opzione_1.setVisibility(View.VISIBLE);
		    if(opz_2 > 0 )ll_opzione_2.setVisibility(View.VISIBLE);
		    if(opz_3 > 0 )ll_opzione_3.setVisibility(View.VISIBLE);

		   
	    	
		}catch(Exception e){
			Log.e("LETTERE","settaImmagini "+e.getMessage() );
		}  
		
	}

	/**
	 * Colours the dots up to the current count green and pulses the newest one; from the second
	 * answer on, it also swaps the bar background. For example, a count of 3 turns dots 1 to 3
	 * green, pulses dot 3 and sets barra_grigia_verde_2. Each branch repaints the earlier dots as
	 * well, and counts outside 1 to 5 change nothing.
	 */
	private void aggiornaProgressBar() {

		if(numeroLivelliSuperati==1){			
			livello_1.setImageResource(R.drawable.punto_verde);
			livello_1.startAnimation(anim_shake);
		}	
		if(numeroLivelliSuperati==2){
			livello_1.setImageResource(R.drawable.punto_verde);
			livello_2.setImageResource(R.drawable.punto_verde);
			livello_2.startAnimation(anim_shake);
			barra_livelli.setBackgroundResource(R.drawable.barra_grigia_verde_1);
		}
		if(numeroLivelliSuperati==3){
			livello_1.setImageResource(R.drawable.punto_verde);
			livello_2.setImageResource(R.drawable.punto_verde);
			livello_3.setImageResource(R.drawable.punto_verde);
			livello_3.startAnimation(anim_shake);
			barra_livelli.setBackgroundResource(R.drawable.barra_grigia_verde_2);
		}
		if(numeroLivelliSuperati==4){
			livello_1.setImageResource(R.drawable.punto_verde);
			livello_2.setImageResource(R.drawable.punto_verde);
			livello_3.setImageResource(R.drawable.punto_verde);
			livello_4.setImageResource(R.drawable.punto_verde);
			livello_4.startAnimation(anim_shake);
			barra_livelli.setBackgroundResource(R.drawable.barra_grigia_verde_3);
		}
		if(numeroLivelliSuperati==5){
			livello_1.setImageResource(R.drawable.punto_verde);
			livello_2.setImageResource(R.drawable.punto_verde);
			livello_3.setImageResource(R.drawable.punto_verde);
			livello_4.setImageResource(R.drawable.punto_verde);
			livello_5.setImageResource(R.drawable.punto_verde);
			livello_5.startAnimation(anim_shake);
			barra_livelli.setBackgroundResource(R.drawable.barra_grigia_verde_4);
		}

	}

	/**
	 * Waits 500 ms after the progress update before acting, so the last dot's pulse can be seen.
	 * It then either celebrates, when the count equals the goal, or moves on to the next level.
	 */
	private void cronometroCambioUscita() {
		count_down_cambio_uscita = new CountDownTimer(500,250){

			@Override public void onTick(long arg0) {}

			@Override public void onFinish() {
				
				//verifico se bisogna fare i fuochi d'artificio
				if(numeroLivelliSuperati==numeroLivelliDaSuperare){
					//vuol dire che è un gioco completato
					giocoCompletato=true;
					festeggiaFine();
				}else	cambiaQuadro();
			}			
		}.start();
	}

	/**
	 * Ends the game: it removes the balloon tap listeners, starts four balloon emitters from the
	 * footer, starts the clapping hands and the applause, and schedules finish.
	 */
	private void festeggiaFine() {
		opzione_1.setOnClickListener(null);
		opzione_2.setOnClickListener(null);
		opzione_3.setOnClickListener(null);
		
		// The scale factors feed both the particle sizes and the hand ScaleAnimations below.
		float coef_scale = 0;
		float coef_scale_mani = 0;
		
		// Tablets get double-size balloons and hands scaled by 1.5.
		if(Utility.isTablet(this)){
			coef_scale = 2f;
			coef_scale_mani = 1.5f;
		}else{
			coef_scale = 1f;
			coef_scale_mani = 1f;
		}
		
	    RelativeLayout footer = (RelativeLayout) findViewById(R.id.footer);
		    
	    //creo i 4 emitters
	    ParticleSystem emmiter_verde = new ParticleSystem(this, 100, R.drawable.palloncino_verde, 3000);
	    emmiter_verde.setScaleRange(1.0f*coef_scale, 1.0f*coef_scale); //cambio tamaño
	    emmiter_verde.setSpeedModuleAndAngleRange(0.1f, 0.2f,260, 280);
	    emmiter_verde.setFadeOut(2500);
	    emmiter_verde.emitWithGravity(footer, Gravity.BOTTOM, 2);
		    
		    
		ParticleSystem emmiter_arancione = new ParticleSystem(this, 100, R.drawable.palloncino_arancione, 3000);
		emmiter_arancione.setScaleRange(1.0f*coef_scale, 1.0f*coef_scale);
		emmiter_arancione.setSpeedModuleAndAngleRange(0.1f, 0.2f,260, 280);
		emmiter_arancione.setFadeOut(2500);
		emmiter_arancione.emitWithGravity(footer, Gravity.BOTTOM, 2);
		    
		ParticleSystem emmiter_blu =new ParticleSystem(this, 100, R.drawable.palloncino_blu, 3000);
		emmiter_blu.setScaleRange(1.0f*coef_scale, 1.0f*coef_scale);
		emmiter_blu.setSpeedModuleAndAngleRange(0.1f, 0.2f,260, 280);
		emmiter_blu.setFadeOut(2500);
		emmiter_blu.emitWithGravity(footer, Gravity.BOTTOM, 2);
		  
		ParticleSystem emmiter_rosso = new ParticleSystem(this, 100, R.drawable.palloncino_rosso, 3000);
		emmiter_rosso.setScaleRange(1.0f*coef_scale, 1.0f*coef_scale);
		emmiter_rosso.setSpeedModuleAndAngleRange(0.1f, 0.2f,260, 280);
		emmiter_rosso.setFadeOut(2500);
		emmiter_rosso.emitWithGravity(footer, Gravity.BOTTOM, 2);
		// Kept so that onDestroy can cancel the emitters if the screen closes during the
		// celebration.
		emettitori = new ParticleSystem[] { emmiter_verde, emmiter_arancione, emmiter_blu, emmiter_rosso };
		
		// The left hand scales about its own bottom-left corner from 1.0 to 0.9 times
		// coef_scale_mani, 150 ms each way, forever. The right hand uses the opposite range, so
		// the two alternate. On a tablet the range is 1.5 to 1.35.
		Animation animazione_hand_sx = new ScaleAnimation(coef_scale_mani*1f, coef_scale_mani*0.9f, coef_scale_mani*1f, coef_scale_mani*0.9f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);        
	    animazione_hand_sx.setRepeatMode(ScaleAnimation.REVERSE);
	    animazione_hand_sx.setRepeatCount(Animation.INFINITE);
	    animazione_hand_sx.setDuration(150);
		    
		Animation animazione_hand_dx = new ScaleAnimation(coef_scale_mani*0.9f, coef_scale_mani*1f, coef_scale_mani*0.9f, coef_scale_mani*1f,  Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);       
		animazione_hand_dx.setRepeatMode(ScaleAnimation.REVERSE);
		animazione_hand_dx.setRepeatCount(Animation.INFINITE);
		animazione_hand_dx.setDuration(150);
		
		hand_sx.setVisibility(View.VISIBLE);
		hand_dx.setVisibility(View.VISIBLE);
		
		hand_sx.setAnimation(animazione_hand_sx);		    
		hand_dx.setAnimation(animazione_hand_dx);
		
		//attivo solo qui il thread in quanto tutto il gioco deve essere stato strutturato
		playOppureRiprendiApplauso();
		
		//chiudo l'activity dopo circa 7 secondi
		count_down_festeggia_fine = new CountDownTimer(7100,1000){
			@Override public void onTick(long arg0) {}
			@Override public void onFinish() {
				finish();
			}
		}.start();
	}

	/**
	 * Runs 500 ms after the old level has left the screen. It clears indovinato before loading, so
	 * the new balloons accept taps.
	 */
	private void cronometroCambioEntrata() {
		count_down_cambio_entrata = new CountDownTimer(500,250){

			@Override public void onTick(long arg0) {}

			@Override public void onFinish() {				
				indovinato=false;
				caricaLivelli(getNextLivello());
				
			}			
		}.start();

	}

	/**
	 * Slides the question out and, when that animation ends, hides the question and all three
	 * containers before starting the 500 ms entry timer. The balloon animators keep running until
	 * settaImmagini replaces them.
	 */
	private void cambiaQuadro() {
		
		domanda.startAnimation(slide_out_top);
		slide_out_top.setAnimationListener(new Animation.AnimationListener() {
	    	@Override public void onAnimationStart(Animation arg0) {}	    	
	    	@Override public void onAnimationEnd(Animation arg0) {
	    		
	    		domanda.setVisibility(View.GONE);
	    		
	    		ll_opzione_1.setVisibility(View.GONE);
	    		ll_opzione_2.setVisibility(View.GONE);
	    		ll_opzione_3.setVisibility(View.GONE);				
				
				cronometroCambioEntrata();
				
	    	}

			@Override public void onAnimationRepeat(Animation animation) {}
		});

	}

	//play del suono da riprodurre in thread separato
	public void playSuonoThread(final String operazione,final boolean indovinato ) {
		
		// The boolean parameter shadows the field of the same name, so inside this method it means
		// whether this tap was right. The method plays the tapped option's sound; when that ends,
		// it starts either the praise chain or the error chain on a new thread.
		interrompiPendingThreads();
		
		// The flag is set on the main thread before the thread starts, so a second tap during
		// thread start-up is already blocked.
		animazioneInCorso=true;
		
		playSuono = new Thread(new Runnable() {
		@Override
		public void run() {
			
			
			int suono_id =  0;
	    	// With sound off, the same chain runs on a silent clip, so the timing, the counting
	    	// and the level changes still happen.
	    	if(suonoAttivo)suono_id = Utility.getSoundId(context,operazione);	    	
	    	else suono_id = Utility.getSoundId(context,"silenzio");
	     		    
			MediaPlayer mp = MediaPlayer.create(context,suono_id);
			mp.start();				

			// These threads have no Looper, so MediaPlayer delivers completion callbacks on the
			// main looper. That is why the callbacks below can change views.
			mp.setOnCompletionListener(new OnCompletionListener() {					    
			public void onCompletion(MediaPlayer playerSuono) {
				
				 playerSuono.release();
				 // Once the screen is closing, the chain plays no further sound and starts no timer.
				 if(isFinishing() || isDestroyed()) return;
							
				 if( indovinato ){
							
					numeroLivelliSuperati++;//lo conto prima di richiamare il thread che inserisce foto nella progress bar												
					 
					//faccio partire in un thread il suono indovinato (tra i 4 tipi di suoni)	
					interrompiPendingThreads();
								
					playSuonoIndovinato = new Thread(new Runnable() {
					@Override public void run() {
									
					    int suono_id_domanda = 0;
					    int suono_id_complimento = 0;
					    
					    //definisco i suoni da riprodurre in funzione di un numero random
					    if(suonoAttivo){
					    	// Plays the question word, then one of four praises picked by
					    	// getRandomInteger(1,4). Any value other than 1, 2 or 3 selects
					    	// perfetto.
					    	suono_id_domanda = Utility.getSoundId(context,Utility.pulisciNomeMp3(livelli.domanda));								
					    	int numero_identificativo = Utility.getRandomInteger(1,4);	
										
					    	if( numero_identificativo==1 ){ suono_id_complimento =Utility.getSoundId(context,"bravissimo"); }
										
					    	else if( numero_identificativo==2 ) { suono_id_complimento =Utility.getSoundId(context,"benissimo"); }
										
					    	else if( numero_identificativo==3 ) { suono_id_complimento =Utility.getSoundId(context,"ottimo"); }
										
					    	else { suono_id_complimento =Utility.getSoundId(context,"perfetto"); }
										
					    }else{
							suono_id_complimento = Utility.getSoundId(context,"silenzio");
							suono_id_domanda = Utility.getSoundId(context,"silenzio");
						}
											
									
						//riproduco la prima operazione
						final MediaPlayer mp = MediaPlayer.create(context,suono_id_domanda);
						mp.start();

						// Copied to a final local so the nested completion callback can capture
						// it.
						final int suono_id_final = suono_id_complimento;
						mp.setOnCompletionListener(new OnCompletionListener() {					    
						    public void onCompletion(MediaPlayer mp) {
						    	
						    	mp.release();
						    	if(isFinishing() || isDestroyed()) return;
						    								    				 	
						    	//alla fine del suono faccio partire il complimento
						    	final MediaPlayer mp_final = MediaPlayer.create(context,suono_id_final);
								mp_final.start();
												
								mp_final.setOnCompletionListener(new OnCompletionListener() {					    
								    public void onCompletion(MediaPlayer mp) {
								    	mp.release();
								    	if(isFinishing() || isDestroyed()) return;
								    	
								    	//riabilito i click sulle immagini
															    				    	
								    	animazioneInCorso=false;
										// The progress bar updates and the level-change timer
										// starts only after the praise ends, so the next level
										// never loads while a voice is still playing.
										aggiornaProgressBar();
										cronometroCambioUscita();													
								    }
								});
																    							    		
							    }
						});						
							
					}
						
					}, "playSuonoIndovinato");
					playSuonoIndovinato.start();	
				}
				else{
									
					interrompiPendingThreads();
								
						playSuonoSbagliato = new Thread(new Runnable() {
						@Override
						public void run() {									
							      
								int suono_id_errore = 0;
								
								if(suonoAttivo){
								
									// 1 selects sbagliato, and any other value selects riprova.
									int numero_random = Utility.getRandomInteger(1,2);
									
									if(numero_random == 1) suono_id_errore = Utility.getSoundId(context,"sbagliato");									
									else suono_id_errore = Utility.getSoundId(context,"riprova");
								
								}else{
									suono_id_errore = Utility.getSoundId(context,"silenzio");
								}
										
						    	final MediaPlayer mp = MediaPlayer.create(context,suono_id_errore);
								
						    	// This path only re-enables taps; it leaves the level, the count
						    	// and indovinato untouched.
						    	mp.setOnCompletionListener(new OnCompletionListener() {					    
								public void onCompletion(MediaPlayer mp) {
								    
									mp.release();
									
									animazioneInCorso=false;
								    	
								    //riabilito i click per le immagini non corrette				 										    	
								}
							});	
															

						    mp.start();							    								    																
						}
								
						}, "playSuonoSbagliato");
						playSuonoSbagliato.start();
																
					}
								    								    							    		
				}
		});			
			
			
		}
		}, "playSuono");

		playSuono.start();
		
	}	

	/**
	 * Once the game is complete, it finishes at once. Otherwise it builds a new exit popup sized
	 * to the screen, dims the game behind it, and restores full opacity on any dismissal.
	 */
	private void lanciaPopupUscita(){
		
		if(!giocoCompletato){
		
			inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
			layout = inflater.inflate(R.layout.popup_uscita,(ViewGroup) findViewById(R.id.frame_principale));
			
			try{
				pw = new PopupWindow(context);
				pw.setContentView(layout);
					
				if(Utility.isTablet(this)){
					// A tablet popup takes two thirds of the width and three quarters of the
					// height. A phone popup takes four fifths of the width and nine tenths of the
					// height; for example, a 1080 px width gives 1080 - 216 = 864.
					pw.setWidth(larghezza - larghezza/3);
					pw.setHeight(altezza - altezza/4);
				}else{
					pw.setWidth(larghezza - larghezza/5);
					pw.setHeight(altezza - altezza/10);
				}
								
				pw.setFocusable(true);
				pw.setAnimationStyle(R.style.AnimationPopup);
				//necessario x poter dismettere clikkando ovunque il popup
				pw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				pw.update();
		
			}catch(Exception e){
				Log.e("LETTERE","lanciaPopupUscita "+e.getMessage() );
			}
			
			 // The exit button closes both the popup and the screen, and acts only while the popup
			 // is showing.
			 layout.findViewById(R.id.popup_menu_button_esci).setOnClickListener(new View.OnClickListener() {		 
				   public void onClick(View view) {
					   if(pw != null && pw.isShowing()){
						   pw.dismiss();
						   finish();
					   }
				   }
			   });
			   
			   layout.findViewById(R.id.popup_menu_button_continua).setOnClickListener(new View.OnClickListener() {		 
				   public void onClick(View view) {
					   if(pw != null && pw.isShowing()){
						   pw.dismiss();
					   }
				   }
			   });  	
			   
			  //faccio apparire il popup
			  pw.showAtLocation(layout,Gravity.CENTER, 0, 0);
			  // The game is dimmed to half opacity while the popup is open; the dismiss listener
			  // below sets it back to 1.
			  schermo.setAlpha(0.5f);
					  
			  pw.setOnDismissListener(new OnDismissListener() {
				public void onDismiss() {
					schermo.setAlpha(1);		 			
				}
			});
			  
		}else{
			finish();
		}
		
			
	}	
	
	/**
	 * Interrupting only sets each thread's interrupt flag. The runnables here do not check it, so
	 * a MediaPlayer that has already started keeps playing.
	 */
	private void interrompiPendingThreads(){
		if(playSuono != null)playSuono.interrupt();
		if(playSuonoIndovinato != null)playSuonoIndovinato.interrupt();
		if(playSuonoSbagliato != null)playSuonoSbagliato.interrupt();
		
		
	}
	/**
	 * Cancels each timer that has been created; null timers are skipped because some exist only
	 * after their step has run.
	 */
	private void fermoCountdown(){
		if(count_down_cambio_entrata != null) count_down_cambio_entrata.cancel();
		if(count_down_cambio_uscita != null) count_down_cambio_uscita.cancel();
		if(count_down_festeggia_fine != null) count_down_festeggia_fine.cancel();
		if(ritardo != null) ritardo.cancel();
	}
	
	/**
	 * Applause needs three conditions: the screen is in the foreground, sound is on, and the game
	 * is complete. If applause was already started, its volume is raised; otherwise it is started.
	 */
	private void playOppureRiprendiApplauso(){		
		
		    if(StatoActivities.getLettereIsInForeground()){
		    
				if(suonoAttivo && giocoCompletato){					
	    			if(PlaySuonoApplauso.isGiaAvviato()) PlaySuonoApplauso.alzaVolume();
	    			else PlaySuonoApplauso.playSuonoThreadApplauso(context);
				}
			}
		
		
	}
	
	
	/**
	 * Used by onDestroy so that no timer or sound thread starts new work after the screen is gone.
	 */
	private void fermaCoundownEThreads(){
		fermoCountdown();
		interrompiPendingThreads();
	}
	
	
	/**
	 * Restarts each set that is not running. A restarted set begins again from its start values,
	 * so balloons jump back to the bottom centre.
	 */
	private void setsStart(){
		if(!set_1.isRunning()) set_1.start();
		if(!set_2.isRunning()) set_2.start();
		if(!set_3.isRunning()) set_3.start();
	}
	
	/**
	 * Cancels the running sets so that hidden balloons do not animate while the screen is stopped.
	 */
	private void setsStop(){
		if(set_1.isRunning()) set_1.cancel();
		if(set_2.isRunning()) set_2.cancel();
		if(set_3.isRunning()) set_3.cancel();
	}

	//tasto indietro sul cellulare
	public void onBackPressed() {
		// Back goes through the exit popup, or finishes directly once the game is complete.
		lanciaPopupUscita();		
	} 

	@Override
	protected void onRestart() {
		super.onRestart();	
	}
	
	@Override
	protected void onResume() {		  
		// The foreground flag is set before playOppureRiprendiApplauso, because that method checks
		// it.
		StatoActivities.setLettereIsInForeground(true);
	    Utility.settaLingua(context, SharedPreferencesManager.getCurrentLanguage(context));
	    settaIcone();
	    // Returning to a completed game brings the applause back, or raises its volume, when sound
	    // is on.
	    playOppureRiprendiApplauso();
	    setsStart();
	    super.onResume();
	}

	@Override
	  protected void onPause() {	   
		// Clearing the flag stops playOppureRiprendiApplauso from starting applause while the
		// screen is in the background.
		StatoActivities.setLettereIsInForeground(false);
	    super.onPause();
	}

	@Override
	protected void onStop() {		   
		setsStop();
		// Applause is only quietened here, so a return through onResume can raise it again.
		if(giocoCompletato) PlaySuonoApplauso.abbassaVolume();
		super.onStop();
	}
	
	@Override
	protected void onDestroy() 
	{
		// Applause is stopped only after a completed game, because it is never started before
		// that.
		if(giocoCompletato) PlaySuonoApplauso.interrompi();
		fermaCoundownEThreads();
		// Dismissing an open popup here stops it from outliving its Activity.
		if(pw != null && pw.isShowing()) pw.dismiss();
		// Each emitter is cancelled if the screen closes mid-celebration.
		if(emettitori != null) for(ParticleSystem ps : emettitori) ps.cancel();
	    super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
	    super.onActivityResult( requestCode, resultCode, data );
	}
}
