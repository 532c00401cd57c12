/*
 * Mutable record for one sprite slot: its type (0 means empty), motion state, top-left position,
 * half sizes, heading in degrees and frame.
 */
package jp.gr.java_conf.alpha.dragonfly;

public class AnimationState {
	public int iAnimationType = 0;
	public int iState = 0;
	public int iPositionX = 0;
	public int iPositionY = 0;
	public int iHalfWidth = 0;
	public int iHalfHeight = 0; 
	public int iHalfDiagonal = 0; 
	public int iDirection = 0;
	public int iAnimation = 0;  // 表示するBitmap番号
	public int iBitmapNumber = 0;
}
