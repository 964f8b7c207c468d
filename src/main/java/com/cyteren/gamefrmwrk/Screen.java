package com.cyteren.gamefrmwrk;

/**
 * One game state; the game calls present and update each frame and drives pause, resume and
 * dispose.
 */
public abstract class Screen {

	//I tempi qui immediatamente sotto sono del tutto arbitrari
	protected static float PresentInterval = 0.0f;  //il rendering è ASAP
	protected static float UpdateInterval = 0.0f;   //l'updating è ASAP
	/**
	 * Static, so it is the same text for every screen.
	 */
	protected static String BackToastText = "Press again";

	protected final Game game;
	protected int CurrentState;
	protected int CurrentSubState;
	protected float TimeToNextPresent;
	protected float TimeToNextUpdate;
	protected float CurrentDeltaTime;
	protected boolean CurrentForce;
	/**
	 * Starts at 0, which is BACK_MODE_ASK, until setBackMode is called.
	 */
	protected int BackMode;

	public Screen(Game game) {

		this.game = game;

		// These intervals are static, so building any screen resets them for all screens.
		PresentInterval = 0.0f;
		UpdateInterval = 0.0f;
	}

	public abstract void present(float deltaTime, boolean force);

	public abstract void update(float deltaTime, boolean force);

	public abstract void pause();

	public abstract void resume();

	public abstract void dispose();

	/**
	 * Entering a state always restarts its sub-state at zero.
	 */
	public void setState(int state) {
		CurrentState = state;
		CurrentSubState = 0;
	}

	// Ritorna il back mode, vedi Game
	public int getBackMode() {
		return(BackMode);
	}

	// Setta il back mode, vedi Game
	public void setBackMode(int state) {
		BackMode = state;
	}

	// Testo da visualizzare quando la modalità di premuta
	// del tasto back è del tipo BACK_MODE_ASK
	public String getBackToastText() {
		return BackToastText;
	}
}
