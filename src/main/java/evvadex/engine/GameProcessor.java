/*
 * Runs the game loop of a SurfaceView on its own thread and carries input and dialog answers to
 * it. Key, touch and dialog-result events are written into a 100-entry ControlMessage array under
 * msgLock on the caller's thread. Each frame the loop thread copies them into a second array and
 * handles them there, then processes and draws Hub.Levels. Dialogs are built on DlgMsgHandler: it
 * pauses the loop, shows an AlertDialog with Hub.DialogShown set, and its buttons unpause the loop
 * and usually queue a QUERY_RESULT through doQueryVal. The thread starts in surfaceCreated but
 * draws frames only after go() sets mAllow while the window is visible, and it ends when
 * killThread clears Hub.ThreadRun and joins.
 */
package evvadex.engine;

import evvadex.jewels.Hub;
import evvadex.jewels.MenuLevel;
import evvadex.jewels.StringHolder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class GameProcessor extends SurfaceView implements SurfaceHolder.Callback 
{
	/**
	 * Created in the constructor and set back to null by killThread, so every caller, including
	 * the Hub.Processor.getThread() checks in the dialog buttons, has to allow for null.
	 */
	private GameThread mThread = null;
	private SurfaceHolder mHolder = null;
	
	/**
	 * Payload carried in Message.obj for LAUNCH_DIALOG_FROM_DRAW_THREAD. str1 is the message or
	 * label text and str2 is the initial text of the edit field. val1 and val2 are the codes
	 * handed back to the loop through doQueryVal, and dialog_type picks the switch case in
	 * DlgMsgHandler.
	 */
	public static class DialogMsgStruct {
		public String str1 = "";
		public String str2 = "";
		public int val1 = 0;
		public int val2 = 0;
		public int but_num = 0;
		public int dialog_type = 0;
	}
	
	/**
	 * Values for DialogMsgStruct.dialog_type. Any other value builds no dialog, so nothing is
	 * shown, yet the loop stays paused by the handler.
	 */
	public static final int MESSAGE_BOX = 1;
	public static final int QUERY_BOX = 0;
	public static final int QUERY_TEXT_BOX = 2;
	public static final int QUERY_SYS_BOX = 3;
	public static final int TERMINATE_BOX = 4;
	public static final int A_BOX = 6;
	
	/**
	 * Values for Message.arg1 read by DlgMsgHandler. Each one is tested by its own if, so exactly
	 * one branch runs for a given message.
	 */
	public static final int A_STATUS = 5000;
	public static final int EXIT_GAME_FROM_DRAW_THREAD = 2000;
	
	public static final int LAUNCH_DIALOG_FROM_DRAW_THREAD = 1000;
	public static final int UPDATE_STRIPES = 2002;
	
	/**
	 * Message type for dialog answers. clearNonDlgMessagesSafe spares it so a button press is not
	 * lost when pending input is flushed.
	 */
	public static final int QUERY_RESULT = 7;
	
	/**
	 * A Handler built without a Looper argument is bound to the Looper of the thread that
	 * constructs this view. The dialogs and view invalidations below therefore run on that thread,
	 * whichever thread sent the message.
	 */
	public Handler DlgMsgHandler = new Handler() 
    {
		@Override 
        public void handleMessage(Message msg) 
        {
			if (msg.arg1 == A_STATUS) {
				Hub.retryLastResult();
			}
			
			// Exit order: mark the exit as user-initiated, pause, save, clear the dialog flag,
			// then let Hub.ExitGame shut down.
			if (msg.arg1 == EXIT_GAME_FROM_DRAW_THREAD) {
				Hub.Game.getMainData().userExit = true;
				Hub.PauseGame();
				Hub.Game.saveAll(false);
				Hub.DialogShown = false;
				Hub.ExitGame();
			}
			
			// Each Hub view is invalidated only if it exists. Routing the request through this
			// handler lets a thread other than the one owning the views ask for a redraw.
			if (msg.arg1 == UPDATE_STRIPES) {
				if (Hub.GView1 != null) {
					Hub.GView1.invalidate();
				}
				if (Hub.PView1 != null) {
					Hub.PView1.invalidate();
				}
				if (Hub.PView2 != null) {
					Hub.PView2.invalidate();
				}
				if (Hub.PView3 != null) {
					Hub.PView3.invalidate();
				}
				if (Hub.PView4 != null) {
					Hub.PView4.invalidate();
				}
			}
			
			if (msg.arg1 == LAUNCH_DIALOG_FROM_DRAW_THREAD) {
				if (msg.obj != null) {
					if (msg.obj instanceof DialogMsgStruct) {
						DialogMsgStruct dlg_msg = (DialogMsgStruct)msg.obj;
						AlertDialog.Builder dlgbldr = null;
						
						// The loop is paused before the dialog is built so no game time passes
						// while it is up. The dialog's button handlers call unpause.
						if (Hub.Processor != null) {
							if (Hub.Processor.getThread() != null) {
								Hub.Processor.getThread().pause();
							}
						}
						
						switch (dlg_msg.dialog_type) {
						// Label and text field dialog whose answer goes straight to
						// Hub.Net.sysRequest instead of being queued for the game loop.
						case QUERY_SYS_BOX: {							
					    	dlgbldr = new AlertDialog.Builder(Hub.MainContext);
					    	LayoutInflater factory = LayoutInflater.from(Hub.MainContext);
					    	
							View textEntryView = null;
							try {
								textEntryView = factory.inflate(R.layout.alert_dialog_text_entry, null);
							} catch (Exception e) {
								e.printStackTrace();
							}
					    	
					        final TextView v1 = (TextView)textEntryView.findViewById(R.id.profilename_view);
					        final EditText e1 = (EditText)textEntryView.findViewById(R.id.profilename_edit);
					        
					        InputFilter alpha_numeric = new InputFilter() 
					        {
					            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) 
					            {
					            	// Accepts an edit only while the current text is shorter than
					            	// 16 characters, or when the edit replaces the range 0..16.
					            	// Letters become upper case and every character outside A-Z,
					            	// a-z and 0-9 is dropped. For example, typing "a-b9" into "XY"
					            	// inserts "AB9". Returning "" rejects the edit entirely.
					            	if ( (dstart == 0 && dend == 16) || (dest.toString().length() < 16) ) {
					                StringBuilder ret = new StringBuilder();
				
					                for (int n=0; n<source.length(); n++) {
					                	char c = source.charAt(n);
					                	if (
					                		(c>='A' && c<='Z') ||
					                		(c>='a' && c<='z') ||
					                		(c>='0' && c<='9')
					                	)
					                	{	
					                	  ret.append(Character.toUpperCase(c));
					                	} 
					                }
				
					                return ret.toString();
					                }
					                else {
					                	return "";
					                }
					            }
					         };
					         
					         e1.setFilters(new InputFilter[] { alpha_numeric });
					         v1.setText(dlg_msg.str1);
					         e1.setText(dlg_msg.str2);
					         
			                 dlgbldr.setView(textEntryView);
			                 dlgbldr.setIcon(R.drawable.alert_dialog_icon);  
			                 dlgbldr.setTitle("Jewellust");
			                 dlgbldr.setCancelable(false);
			                 
			                 dlgbldr.setPositiveButton("OK", new DialogInterface.OnClickListener() 
			                 {  
			                     public void onClick(DialogInterface dialog, int whichButton) 
			                     {  
			                    	 if (Hub.Processor != null) {			                    		
			                    		 if (Hub.Processor.getThread() != null) {
			                    			 Hub.Processor.getThread().unpause();
			                    		 }
			                    	 }
			                    	 Hub.DialogShown = false;
			                    	 // The loop is unpaused before the request is sent. No
			                    	 // QUERY_RESULT is queued for this dialog type.
			                    	 Hub.Net.sysRequest(e1.getText().toString());
			                     }  
			                 });
						}
						break;
						
						// Text-entry dialog whose answer returns to the game loop: OK queues val1
						// with the typed text, and CANCEL queues val2 with no text.
						case QUERY_TEXT_BOX: {							
					    	dlgbldr = new AlertDialog.Builder(Hub.MainContext);
					    	LayoutInflater factory = LayoutInflater.from(Hub.MainContext);
					    	
							View textEntryView = null;
							try {
								textEntryView = factory.inflate(R.layout.alert_dialog_text_entry, null);
							} catch (Exception e) {
								e.printStackTrace();
							}
					    	
					        final TextView v1 = (TextView)textEntryView.findViewById(R.id.profilename_view);
					        final EditText e1 = (EditText)textEntryView.findViewById(R.id.profilename_edit);
					        
					        InputFilter alpha_numeric = new InputFilter() 
					        {
					            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) 
					            {
					                StringBuilder ret = new StringBuilder();
					                
					                // Rejects any edit once the field already holds 10 or more
					                // characters. Otherwise it keeps letters, digits and '_' in
					                // their original case, so "ab-C_1" inserts as "abC_1".
					                if (dest.toString().length() < 10) {
					                	for (int n=0; n<source.length(); n++) {
						                	char c = source.charAt(n);
						                	if (
						                		(c>='A' && c<='Z') ||
						                		(c>='a' && c<='z') ||
						                		(c>='0' && c<='9') ||
						                		(c=='_')
						                	)
						                	{	
						                	  ret.append(c);
						                	} 
						                }
					
						                return ret.toString();
					                } else {	                	
					                	return "";
					                }
					            }
					         };
					         
					         e1.setFilters(new InputFilter[] { alpha_numeric });
					         v1.setText(dlg_msg.str1);
					         e1.setText(dlg_msg.str2);
					         
			                 dlgbldr.setView(textEntryView);
			                 dlgbldr.setIcon(R.drawable.alert_dialog_icon);  
			                 dlgbldr.setTitle("Jewellust");
			                 dlgbldr.setCancelable(false);
			                 
			                 // Copied into finals so the anonymous listeners can capture them.
			                 final int yes_code = dlg_msg.val1;
			                 final int no_code = dlg_msg.val2;
			                 
			                 dlgbldr.setPositiveButton("OK", new DialogInterface.OnClickListener() 
			                 {  
			                     public void onClick(DialogInterface dialog, int whichButton) 
			                     {  
			                    	 if (Hub.Processor != null) {
			                    		 if (Hub.Processor.getThread() != null) {
			                    			 Hub.Processor.getThread().unpause();
			                    		 }
			                    	 }
			                    	 if (Hub.Processor.getThread() != null) {
			                    		 // A non-null string makes doQueryVal store it as
			                    		 // lastQueryVal and set val0 to 1. The level can then read
			                    		 // the text with getLastQueryValue.
			                    		 Hub.Processor.getThread().doQueryVal(yes_code, e1.getText().toString());
			                    	 }
			                    	 Hub.DialogShown = false;
			                     }  
			                 });
			                 dlgbldr.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() 
			                 {  
			                     public void onClick(DialogInterface dialog, int whichButton) 
			                     {
			                    	 if (Hub.Processor != null) {
			                    		 if (Hub.Processor.getThread() != null) {
			                    			 Hub.Processor.getThread().unpause();
			                    		 }
			                    	 }
			                    	 if (Hub.Processor.getThread() != null) {
			                    	 	// A null value leaves lastQueryVal unchanged and sets val0
			                    	 	// to 0, which tells the receiver that no text came with
			                    	 	// this code.
			                    	 	Hub.Processor.getThread().doQueryVal(no_code, null);
			                    	 }
			                    	 Hub.DialogShown = false;
			                     }  
			                 }); 
						}
						break;
						case TERMINATE_BOX: {
							dlgbldr = new AlertDialog.Builder(Hub.MainContext);
							dlgbldr.setIcon(R.drawable.alert_dialog_icon);  
							dlgbldr.setTitle("Jewellust");
							dlgbldr.setMessage(dlg_msg.str1);
	                        dlgbldr.setCancelable(false);
	                        // With val1 of 0 the game is saved and the loop and network threads
	                        // are stopped before the dialog appears. Its only button then finishes
	                        // the activity. Any other val1 leaves the game running, paused, and
	                        // offers Exit or Retry.
	                        if (dlg_msg.val1 == 0) {
	                        	if (Hub.Game != null) {
	                        		Hub.Game.getMainData().userExit = true;
	                        	}
	                        	
	                        	// killThread joins the loop thread, so by the time the Ok button
	                        	// appears no further frames run.
	                        	Hub.Game.saveAll(false);
	                        	
	                        	if (Hub.Processor != null) {
	                        		Hub.Processor.killThread();
	                        	}
	                        	Hub.killNetThread();
	                        	
		                        dlgbldr.setNeutralButton("Ok", new DialogInterface.OnClickListener() 
		                        {  
		                            public void onClick(DialogInterface dialog, int whichButton) 
		                            {
		                            	 if (Hub.MainContext != null) {
		                            		 Hub.MainContext.finish();
		                            	 }
			                             Hub.DialogShown = false;
		                             }  
		                         });
	                        } else {
	                        	dlgbldr.setPositiveButton("Exit", new DialogInterface.OnClickListener() 
		                        {  
		                            public void onClick(DialogInterface dialog, int whichButton) 
		                            {		                               	 		                            	 
		                            	 if (Hub.Game != null) {
		                            		Hub.Game.getMainData().userExit = true;		                            		
		                            	 }	                            	 
		                 	    		 
		                 	    		 Hub.Game.saveAll(false);
		                            	 
		                            	 if (Hub.Processor != null) {
		                            		 Hub.Processor.killThread();
		                            	 }
		                            	 Hub.killNetThread();
		                            	 
		                            	 if (Hub.MainContext != null) {
		                            		 Hub.MainContext.finish();
		                            	 }
		                            	 
			                             Hub.DialogShown = false;
		                             }  
		                         });
	                        	
    	                        dlgbldr.setNegativeButton("Retry", new DialogInterface.OnClickListener() 
		                        {  
		                            public void onClick(DialogInterface dialog, int whichButton) 
		                            {
		                               	 if (Hub.Processor != null) {
		                               		if (Hub.Processor.getThread() != null) {
		                               			Hub.Processor.getThread().unpause();
		                               		}
		                               	 }
		                               	 // Retry resumes the loop and sets Hub.Net's Period and
		                               	 // SendRequest so the network side tries again. The dialog
		                               	 // itself sends nothing.
		                               	 Hub.Net.Period = 31.0f;
		                           		 Hub.Net.SendRequest = true;
				                         Hub.DialogShown = false;
			                         }  
		                        });
	                        }
						}	
						break;
						
						case MESSAGE_BOX: {
							dlgbldr = new AlertDialog.Builder(Hub.MainContext);
							dlgbldr.setIcon(R.drawable.alert_dialog_icon);  
							dlgbldr.setTitle("Jewellust");
							dlgbldr.setMessage(dlg_msg.str1);
	                        dlgbldr.setCancelable(false);
	                        
	                        // The single button always reports the same code, with no text, so
	                        // val0 is 0.
	                        final int ok_code = dlg_msg.val1;
	                        
	                        dlgbldr.setNeutralButton("Ok", new DialogInterface.OnClickListener() 
	                        {  
	                            public void onClick(DialogInterface dialog, int whichButton) 
	                            {
	                               	 if (Hub.Processor != null) {
	                               		if (Hub.Processor.getThread() != null) {
	                               			Hub.Processor.getThread().unpause();
	                               		}
	                               	 }
	                               	 
	                               	 if (Hub.Processor.getThread() != null) {
	                            	 	Hub.Processor.getThread().doQueryVal(ok_code, null);
	                               	 }
	                               	 
			                         Hub.DialogShown = false; 
		                         }  
	                        });
						}
						break;
						
						// Yes/no question. The chosen code goes back through doQueryVal with no
						// text.
						case QUERY_BOX: {
							dlgbldr = new AlertDialog.Builder(Hub.MainContext);
							dlgbldr.setIcon(R.drawable.alert_dialog_icon);  
							dlgbldr.setTitle("Jewellust");	        
					    	dlgbldr.setMessage(dlg_msg.str1);
					    	
					    	final int yes_code = dlg_msg.val1;
					    	final int no_code = dlg_msg.val2;
					    	 
					    	dlgbldr.setCancelable(false);
					    	
		                    dlgbldr.setPositiveButton("YES", new DialogInterface.OnClickListener() 
		                    {  
		                        public void onClick(DialogInterface dialog, int whichButton) 
		                        {
		                           	 if (Hub.Processor != null) {
		                           		if (Hub.Processor.getThread() != null) {
		                           			Hub.Processor.getThread().unpause();
		                           		}
		                           	 }
		                           	 
		                           	 if (Hub.Processor.getThread() != null) {
		                        	 	Hub.Processor.getThread().doQueryVal(yes_code, null);
		                           	 }
		                           	
		                        	 Hub.DialogShown = false;
		                         }  
		                    });
		                    
		                    dlgbldr.setNegativeButton("NO", new DialogInterface.OnClickListener() 
		                    {  
		                        public void onClick(DialogInterface dialog, int whichButton) 
		                        {
		                           	 if (Hub.Processor != null) {
		                           		if (Hub.Processor.getThread() != null) {
		                           			Hub.Processor.getThread().unpause();
		                           		}
		                           	 }		                           		
		                           	 
		                           	 if (Hub.Processor.getThread() != null) {
		                        	 	Hub.Processor.getThread().doQueryVal(no_code, null);
		                           	 }
		                           	 Hub.DialogShown = false; 
			                     }  
		                    });
						}
						break;
						
						case A_BOX: {
							
							// A val1 of 10 shows no dialog. It only undoes the pause taken above
							// and returns before the show step, so DialogShown stays false.
							if (dlg_msg.val1 == 10) {
								if (Hub.Processor != null) {
									if (Hub.Processor.getThread() != null) {
										Hub.Processor.getThread().unpause();
									}
								}
		                        Hub.DialogShown = false;
		                        msg.obj = null;
		                        return;
							}
							
							dlgbldr = new AlertDialog.Builder(Hub.MainContext);
					    	dlgbldr.setIcon(R.drawable.alert_dialog_icon);  
					    	dlgbldr.setTitle("Jewellust");
				        	dlgbldr.setCancelable(false);
				        	String p = dlg_msg.str1;
				        	
				        	// Values 0 and 2 differ only in the message string. Both save, stop
				        	// the loop and network threads, and offer one button that opens a URI,
				        	// then finishes the activity.
				        	if ( (dlg_msg.val1 == 0) || (dlg_msg.val1 == 2) ) {
					    		if (dlg_msg.val1 == 0) {
					    			dlgbldr.setMessage(StringHolder.getString(9));
					    		} else {
					    			dlgbldr.setMessage(StringHolder.getString(15));
					    		}
				        		
				        		 if (Hub.Game != null) {
		                			Hub.Game.getMainData().userExit = true;	
		                			Hub.Game.saveAll(false);
		                		 }
		                		
		                		 if (Hub.Processor != null) {
		                			Hub.Processor.killThread();
		                		 }
				                
								 Hub.killNetThread();	
								 		                	
		                		 dlgbldr.setNeutralButton(StringHolder.getString(10), new DialogInterface.OnClickListener() 
		                		 {  
		                			 public void onClick(DialogInterface dialog, int whichButton) 
		                			 {		
		                				 Hub.DialogShown = false;
		                				 // The URI is StringHolder string 11 followed by str1. Any
		                				 // failure in parsing or in starting the activity is
		                				 // swallowed, so finish() still runs.
		                				 try {
		                					String val = StringHolder.getString(11) + p;
				            				Intent i = new Intent(Intent.ACTION_VIEW);
				            				Uri u = Uri.parse(val);
				            				i.setData(u);
				            				Hub.MainContext.startActivity(i);
		                				} catch (Exception e) {}
		                				
		                              	 if (Hub.MainContext != null) {
		                              		 Hub.MainContext.finish();
		                              	 }
		                			 }
				                });
				        	}
	
							
							// Values 1 and 3 differ only in the message string. The positive
							// button shuts everything down and finishes the activity, and the
							// negative button resumes play.
							if ( (dlg_msg.val1 == 1) || (dlg_msg.val1 == 3) ) {
								if (dlg_msg.val1 == 1) {
									dlgbldr.setMessage(StringHolder.getString(12));
								} else {
									dlgbldr.setMessage(StringHolder.getString(16));
								}
	                		
								 dlgbldr.setPositiveButton(StringHolder.getString(13), new DialogInterface.OnClickListener() 
			                     {  
			                        public void onClick(DialogInterface dialog, int whichButton) 
			                        {                        	 
			                      	
				                       	 // Here the loop thread is joined before the save. In the
				                       	 // val1 0 and 2 branch the save comes first.
				                       	 if (Hub.Processor != null) {
				                       		Hub.Processor.killThread();
				                       	 }
				                       	
				                       	 if (Hub.Game != null) {
				                       		Hub.Game.getMainData().userExit = true;
				                       				                       		
				                       		Hub.Game.saveAll(false);
				                       	 }
				                       
										 Hub.killNetThread();
					                       	 
					                   	 if (Hub.MainContext != null) {
					                   		 Hub.MainContext.finish();
					                   	 }	                       	 			                            
				                         Hub.DialogShown = false;
			                         }  
			                     });
			                		
			                    dlgbldr.setNegativeButton(StringHolder.getString(14), new DialogInterface.OnClickListener() 
			                    {  
			                         public void onClick(DialogInterface dialog, int whichButton) 
			                         {
			                           	 if (Hub.Processor != null) {
			                           		if (Hub.Processor.getThread() != null) {
			                           			Hub.Processor.getThread().unpause();
			                           		}
			                           	 }
			                           	 // Resuming resets Hub.Acount and calls Hub.Levels.turn
			                           	 // with -0.25 * 18, that is -4.5.
			                           	 Hub.Acount = 0;
			                           	 if (Hub.Levels != null) {
			                           		 Hub.Levels.turn(-0.25f * 18.0f);
			                           	 }
			                           	 Hub.DialogShown = false; 
				                     }  
			                    });
	                		}
						}
						break;
						}
						
						// DialogShown is set just before show so that onTouchEvent and the BACK
						// handling ignore input while a dialog is up.
						if (dlgbldr != null) {
							Hub.DialogShown = true;
							dlgbldr.show();
						}
						
						// Clearing obj after use means a re-delivered Message reference carries no
						// stale payload into the instanceof check above.
						msg.obj = null;
					}
				}
			}
        }
	};
 
	/**
	 * Only the very first key press is checked for DPAD_CENTER. If it is that key,
	 * Hub.EmergencyStart is raised until onKeyUp sees DPAD_CENTER released.
	 */
	private boolean firstPress = true;  
	
	/**
	 * Values for ControlMessage.message. A message value of 0 (NONE) marks an empty or cancelled
	 * entry that flipMessages and the loop skip.
	 */
	public static final int KEY_UP = 1;
	public static final int KEY_DOWN = 2;
	
	public static final int TOUCH_UP = 3;
	public static final int TOUCH_DOWN = 4;
	public static final int TOUCH_MOVE = 5;
	public static final int TOUCH_CANCEL = 6;
	
	public static final int NONE = 0;
	public static final int AXIS = 9;
	public static final int ACCEL = 9;
	public static final int BUTTON_UP = 8;
	public static final int BUTTON_DOWN = 9;
	
	/**
	 * One queued input event. Touch entries hold x in val1 and y in val2. Key entries hold the key
	 * code in val1 and the ALT/SHIFT/SYM bits in val2. Query results hold the code in val1, and
	 * val0 is 1 when text was stored.
	 */
	public static class ControlMessage {
		public int message = 0;
		public int val0 = 0;
		public int val1 = 0;
		public int val2 = 0;
	}
	
	public static class GameThread extends Thread {
		/**
		 * msgLock guards mMessages, mMessageIterator and lastQueryVal between the UI thread that
		 * produces events and the loop thread. pauseLock serialises pause and unpause so mode
		 * changes and timer resets are not interleaved.
		 */
		private Lock msgLock = new ReentrantLock();
		private Lock pauseLock = new ReentrantLock();
		
		/**
		 * Stays 0 until run() sets STATE_RUNNING. Until then the frame switch matches no case, and
		 * pause() has no effect because it only switches a running thread.
		 */
		private int mMode = 0;
				
		/**
		 * Frames are processed only when both flags are true. mVisible follows window focus and
		 * surface callbacks, and mAllow is set once by go().
		 */
		private boolean mVisible = false;
		private boolean mAllow = false;
		
		public boolean bRot = false;
		
		public static final int STATE_RUNNING = 4;
		public static final int STATE_PAUSE = 5;
		
		private SurfaceHolder mSurfaceHolder = null;
		/**
		 * Double buffer: producers fill mMessages under the lock. The loop copies them into
		 * mTmpMessages and handles that copy outside the lock, so slow level handling never blocks
		 * input callbacks.
		 */
		private ControlMessage[] mMessages = null;
		private ControlMessage[] mTmpMessages = null;
		
		private int mMessageIterator = 0;
		private int mTmpMessageIterator = 0;
			
		private Sprite mPauseSprite = null;
		private Sprite mOrientSprite = null;
		
		// SOUND VOLUME CONTROL
		private Sprite mSndBgSprite = null;
		private Sprite mSndOn = null;
		private Sprite mSndOff = null;
		private Sprite mSndProgress = null;
		
		/**
		 * Seconds during which doTouchEvent, doKeyDown and doKeyUp refuse input.
		 * clearNonDlgMessagesSafe sets it to 1.0, and each running frame subtracts its quantum,
		 * stopping at 0.
		 */
		private float mNoMsgDelay = 0.0f;
		
		private String lastQueryVal = "";
		
		/**
		 * Read under msgLock so it cannot interleave with doQueryVal replacing the value.
		 */
		public String getLastQueryValue() {
			msgLock.lock();
			try {
				return lastQueryVal;
			} finally {
				msgLock.unlock();
			}
		}
		
		/**
		 * The caller must hold msgLock. When all 100 slots are used the new event is dropped
		 * without notice. The arguments are stored rotated: val0 goes to val1, val1 to val2 and
		 * val2 to val0, so addMessage(KEY_DOWN, code, shift, 0) yields val1=code, val2=shift,
		 * val0=0.
		 */
		private void addMessage(int message, int val0, int val1, int val2) {
			if (mMessageIterator > (mMessages.length - 1) ) {
				return;
			}
			
			mMessages[mMessageIterator].message = message;
			mMessages[mMessageIterator].val1 = val0;
			mMessages[mMessageIterator].val2 = val1;
			mMessages[mMessageIterator].val0 = val2;	
			
			mMessageIterator++;
		}
		
		/**
		 * Only the count is reset. The preallocated entries are reused, so nothing is allocated
		 * per event.
		 */
		private void clearMessages() {
			mMessageIterator = 0;
		}
		
		/**
		 * Queued input in both arrays is cancelled by zeroing its type, which flipMessages and the
		 * loop then skip, while QUERY_RESULT entries are kept. New input is then refused for one
		 * second through mNoMsgDelay.
		 */
		public void clearNonDlgMessagesSafe() {
			msgLock.lock();
			try {
				for (int n=0; n<mMessageIterator; n++) {
					if (mMessages[n].message != QUERY_RESULT) {
						mMessages[n].message = 0;
					}
				}
				
				for (int n=0; n<mTmpMessageIterator; n++) {
					if (mTmpMessages[n].message != QUERY_RESULT) {
						mTmpMessages[n].message = 0;
					}
				}
				
				mNoMsgDelay = 1.0f;
			} finally {
				msgLock.unlock();
			}	
		}
		
		private void clearTmpMessages() {
			mTmpMessageIterator = 0;
		}
		
		/**
		 * Copies only entries with a non-zero type, compacting them from index 0. For example,
		 * queued [TOUCH_DOWN, 0, KEY_UP] become two entries. The loop calls it while holding
		 * msgLock.
		 */
		private void flipMessages() {
			mTmpMessageIterator = 0;
			for (int n=0; n<mMessageIterator; n++) {
				if (mMessages[n].message != 0) {
					mTmpMessages[mTmpMessageIterator].message = mMessages[n].message;
					mTmpMessages[mTmpMessageIterator].val1 = mMessages[n].val1;
					mTmpMessages[mTmpMessageIterator].val2 = mMessages[n].val2;
					mTmpMessages[mTmpMessageIterator].val0 = mMessages[n].val0;
					mTmpMessageIterator++;
				}
			}
		}
		
		/**
		 * Both queues are filled with 100 ControlMessage objects up front. m_keys holds 129 flags,
		 * matching the 0..128 key-code range that the key methods check.
		 */
		public GameThread(SurfaceHolder surfaceHolder, Context context) 
		{        
	        mTmpMessages = new ControlMessage[100];
			mMessages = new ControlMessage[100];
			
			for (int n=0; n<mTmpMessages.length; n++) {
				mTmpMessages[n] = new ControlMessage();
				mMessages[n] = new ControlMessage();
			}
			
			mSurfaceHolder = surfaceHolder;
			m_keys = new boolean[129];
			
			for (int n=0; n<m_keys.length; n++) {
				m_keys[n] = false;
			}
			
			Hub.DialogShown = false;
			
			// Paint for the debug text strip and also for the dimming and black fills drawn by
			// run(), so its color and style are reset before each use.
			mDbgPaint = new Paint();
			mDbgPaint.setSubpixelText(true);
	        mDbgPaint.setAntiAlias(true);
	        mDbgPaint.setStrokeWidth(5);
	        mDbgPaint.setStrokeCap(Paint.Cap.ROUND);
            
	        mDbgPaint.setTextSize(10);
	        mDbgPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
            
	        mDbgPaint.setColor(Color.GREEN);
			
	        // Sprites are placed in the 320x480 logical coordinate space that the back buffer and
	        // touch scaling use. The pause sprite is centered, for example at (320 - 100) / 2 =
	        // 110 for a 100 px wide image.
	        mPauseSprite = new Sprite("pause", "img/common/pause.png");
	        mOrientSprite = new Sprite("pause", "img/common/orient.png");
            mOrientSprite.setPos(87 + 80, 162 / 2);
            mPauseSprite.setPos((320 - mPauseSprite.getBitmap().getWidth()) / 2, (480 - mPauseSprite.getBitmap().getHeight()) / 2);
            
            // SOUND VOLUME CONTROL
            mSndBgSprite = new Sprite("snd_bg", "img/common/snd_bg.png");
            mSndOn = new Sprite("snd_bg", "img/common/ic_volume.png"); 
            mSndOff = new Sprite("snd_bg", "img/common/ic_volume_off.png");
            mSndProgress = new Sprite("snd_bg", "img/common/progress.png");
            mSndOn.setPos(270 / 2, 100 / 2);
            mSndOff.setPos(270 / 2, 100 / 2);

            mSndBgSprite.setPos(44 / 2, 46 / 2);
            mSndProgress.setPos(106 / 2, 228 / 2);
            
            mSndBgSprite.getPaint().setDither(true);
            mSndOn.getPaint().setDither(true);
            mSndOff.getPaint().setDither(true);
            mSndProgress.getPaint().setDither(true);
		}
		
		/**
		 * Advances all four overlay sprites by this frame's Hub.TimeQuantum, then draws them only
		 * while the background sprite reports an active color, in the order background, icons,
		 * progress bar. Only the icon set visible in setupGraphicsForSoundVolume shows.
		 */
		private void doDrawSoundVolume(Canvas canvas) {
			if (mSndBgSprite != null) {
				
				doProcessSoundVolume(Hub.TimeQuantum);
				
				if (mSndBgSprite.isColorActive()) {
					mSndBgSprite.draw(canvas);
					
					mSndOff.draw(canvas);
					mSndOn.draw(canvas);
					
					mSndProgress.draw(canvas);
				}
			}
		}
		
		private Rect mSoundVolumeClipRect = new Rect();
		
		/**
		 * Every overlay sprite advances by the same quantum, so their color changes stay in step.
		 */
		private void doProcessSoundVolume(float quant) {
			if (mSndBgSprite != null) {
				mSndBgSprite.processBase(quant);
				mSndOff.processBase(quant);
				mSndOn.processBase(quant);
				mSndProgress.processBase(quant);
			}
		}
		
		/**
		 * Called after each volume change. It picks the on or off icon, clips the progress bar to
		 * the volume fraction, for example 0.35 of a 200 px bitmap gives right = 70, and restarts
		 * the paired setColor calls on the background, the bar and the visible icon only.
		 */
		private void setupGraphicsForSoundVolume() {
			if (mSndBgSprite != null) {
				if (Hub.Sound.getVolume() == 0.0f) {
					mSndOff.setVisible(true);
					mSndOn.setVisible(false);
				} else {
					mSndOff.setVisible(false);
					mSndOn.setVisible(true);
				}
				
				mSoundVolumeClipRect.left = 0;
				mSoundVolumeClipRect.top = 0;
				mSoundVolumeClipRect.right = (int)(mSndProgress.getBitmap().getWidth() * Hub.Sound.getVolume());
				mSoundVolumeClipRect.bottom = mSndProgress.getBitmap().getHeight();
				mSndProgress.setClipRect(mSoundVolumeClipRect.left, mSoundVolumeClipRect.top, mSoundVolumeClipRect.right, mSoundVolumeClipRect.bottom);
				
				mSndBgSprite.setColor(1.0f, 0.0f, 0.0f, 0.0f);
				mSndBgSprite.setColor(0.0f, 0.0f, 0.0f, 0.0f, 1.5f, 2);
				
				mSndProgress.setColor(1.0f, 0.0f, 0.0f, 0.0f);
				mSndProgress.setColor(0.0f, 0.0f, 0.0f, 0.0f, 1.5f, 2);
				
				if (Hub.Sound.getVolume() == 0.0f) {
					mSndOff.setColor(1.0f, 0.0f, 0.0f, 0.0f);
					mSndOff.setColor(0.0f, 0.0f, 0.0f, 0.0f, 1.5f, 2);
				} else {
					mSndOn.setColor(1.0f, 0.0f, 0.0f, 0.0f);
					mSndOn.setColor(0.0f, 0.0f, 0.0f, 0.0f, 1.5f, 2);
				}
			}
		}
		
		private Paint mDbgPaint;
		/**
		 * Time of the last debug-string rebuild, compared against Hub.CurTime so the text changes
		 * at most once a second.
		 */
		private long _prev = 0;
		private float _quants = 0;
		
		/**
		 * Fixed label buffers: Arrays.copyOf pads each prefix with '\0' to the given length.
		 * Digits are written after the prefix, so the debug line is built without creating
		 * Strings.
		 */
		private char[] fps_str = Arrays.copyOf(new char[] {'f', 'p', 's', ':', ' '}, 17);
		private char[] lev_str = Arrays.copyOf(new char[] {'|', 'L'}, 26);
		private char[] mem_str = Arrays.copyOf(new char[] {'|', 'm', 'e', 'm', ':', ' '}, 18);
		private char[] tot_mem_str = Arrays.copyOf(new char[] {' ', 'f', 'r', 'o', 'm', ' '}, 18);
		
		private char[] str_tmp = new char[20];
		private char[] str_tmp2 = new char[20];
		
		/**
		 * Concatenation of the four debug parts. str_out_len marks how much of it drawText uses.
		 */
		private char[] str_out = new char[200];
		private int str_out_len = 0;
		
		public Bitmap canvasBitmap = null;
		public Canvas bmpCanvas = null;
		
		public Paint bmpPaint = null;
		public Rect rtsrc = new Rect(0, 0, 320, 480);
		public Rect rtdst = null;
		
		/**
		 * With Hub.ScaleOn the game draws into a 320x480 RGB_565 bitmap that run() then scales to
		 * Hub.ScreenX by Hub.ScreenY with filtering. run() uses bmpCanvas and rtdst in that mode,
		 * so this must be called first.
		 */
		public void initBackBuffer() {
			if (Hub.ScaleOn) {
				canvasBitmap = Bitmap.createBitmap(320, 480, Bitmap.Config.RGB_565);
				bmpCanvas = new Canvas(canvasBitmap);
				rtdst = new Rect(0, 0, 0, 0);
				bmpPaint = new Paint();
				bmpPaint.setFilterBitmap(true);
			}
		}
		
		/**
		 * Draws the active level, then the debug strip if Hub.ShowInfo is set, then the volume
		 * overlay on top. A null canvas or a missing Hub.Levels draws nothing.
		 */
		private void doDraw(Canvas canvas)
		{			
			if (canvas == null) {
				return;
			}
			
			if (Hub.Levels == null) {
				return;
			}
			
			Hub.Levels.draw(canvas);
			
			if (Hub.ShowInfo == true) {
				if ((Hub.CurTime - _prev) >= 1000) {
					float fps_x100 = 0.0f;
					
					if (Hub.TimeQuantum > 0.0f) {
						// Frames per second times 100, truncated to an int, so two decimals can be
						// shown. A quantum of 0.016 gives 6250. A zero quantum leaves it at 0.
						fps_x100 = (1.0f / Hub.TimeQuantum) * 100.0f;
					}
					
					// cnt is taken as the digit count written into str_tmp. With 6250, cnt is 4:
					// digits "62" go to indexes 5-6, '.' to 7 and "50" to 8-9. div_cnt becomes 5 +
					// 4 + 1 = 10, the length of "fps: 62.50".
					int cnt = Utils.IntConv((int)fps_x100, str_tmp);
					int div_cnt = 5;
					
					if (cnt >= 3) {
						for (int n=div_cnt; n<(cnt-2+div_cnt); n++) {
							 fps_str[n] = str_tmp[n-div_cnt];
						}
						
						fps_str[cnt-2+div_cnt] = '.';
						fps_str[cnt-2+div_cnt+1] = str_tmp[cnt-2];
						fps_str[cnt-2+div_cnt+2] = str_tmp[cnt-1];
						
						div_cnt += cnt + 1;
					} else {
						fps_str[div_cnt] = '0';
						div_cnt++;
					}
					
					int lev_div = 2;
					int lev_cnt;

					// Builds "|L" + level + '/' + a crystal digit + '|' + profile initial + '|' +
					// score. Level 12, crystals 345, profile "Z" and score 900 give
					// "|L12/3|Z|900", so lev_cnt is 12.
					cnt = Utils.IntConv(Hub.Game.getProfileData().level, str_tmp);	
					Utils.IntConv(Hub.Game.getProfileData().crystals, str_tmp2);
					
					for (int n=lev_div; n<(cnt+lev_div); n++) {
						 lev_str[n] = str_tmp[n-lev_div];
					}
					
					lev_div += cnt;
					lev_str[lev_div] = '/';			
					lev_div += 1;
					
					// only the first digit of the crystal count is shown
					lev_str[lev_div] = str_tmp2[0];
					lev_div++;
					
					lev_str[lev_div] = '|';
					lev_div++;
					
					// An empty profile name shows a space so the field width stays fixed.
					if (Hub.Game.getMainData().currentProfile.length() > 0) {
						lev_str[lev_div] = Hub.Game.getMainData().currentProfile.charAt(0);
					} else {
						lev_str[lev_div] = ' ';
					}
					
					lev_div++;
					lev_str[lev_div] = '|';
					lev_div++;
					
					int score_cnt = Utils.IntConv(Hub.Game.getProfileData().score, str_tmp);
					for (int n=0; n<score_cnt; n++) {
						lev_str[lev_div + n] = str_tmp[n];
					}
					
					lev_div += score_cnt;
					
					lev_cnt = lev_div;
					
					int mem_div = 6;
					int mem_cnt;
					
					// Free and total heap bytes are cast to int and appended after the "|mem: "
					// and " from " prefixes, six characters each.
					cnt = Utils.IntConv((int)Runtime.getRuntime().freeMemory(), str_tmp);
					for (int n = mem_div; n < (cnt + mem_div); n++) {
						mem_str[n] = str_tmp[n - mem_div];
					}
					
					mem_cnt = mem_div + cnt;
					
					int tot_mem_div = 6, tot_mem_cnt;
					
					cnt = Utils.IntConv((int)Runtime.getRuntime().totalMemory(), str_tmp);
					for (int n = tot_mem_div; n < (cnt + tot_mem_div); n++) {
						tot_mem_str[n] = str_tmp[n - tot_mem_div];
					}
					
					tot_mem_cnt = tot_mem_div + cnt;
					
					// Copies the four parts back to back. Each offset is the sum of the lengths
					// before it.
					for (int n=0; n<div_cnt; n++) {
						str_out[n] = fps_str[n];
					}
					
					for (int n=0; n<lev_cnt; n++) {
						str_out[n+div_cnt] = lev_str[n];
					}
					
					for (int n=0; n<mem_cnt; n++) {
						str_out[n+div_cnt+lev_cnt] = mem_str[n];
					}
					
					for (int n=0; n<tot_mem_cnt; n++) {
						str_out[n+div_cnt+lev_cnt+mem_cnt] = tot_mem_str[n];
					}
					
					str_out_len = div_cnt+lev_cnt+mem_cnt+tot_mem_cnt;
					
					_prev = Hub.CurTime;
				}
			
				
				_quants += Hub.TimeQuantum;
				
				// Dark strip 12 px high across the 320 px logical width, with the text centered at
				// x 160 and baseline 10.
				mDbgPaint.setColor(Color.argb(128, 0, 0, 0));
				mDbgPaint.setStyle(Paint.Style.FILL);
				canvas.drawRect(0, 0, 320, 12, mDbgPaint);
				
				mDbgPaint.setColor(Color.GREEN);
				mDbgPaint.setTextAlign(Paint.Align.CENTER);
				
				canvas.drawText(str_out, 0, str_out_len, (320 / 2), 10, mDbgPaint);
			}
						
			doDrawSoundVolume(canvas);
		}
		
		/**
		 * Hub.CallManager runs before the levels with the same quantum, so anything it triggers is
		 * seen by the level in the same frame.
		 */
		private void doProcess() {
			Hub.CallManager.process(Hub.TimeQuantum);
			Hub.Levels.process(Hub.TimeQuantum);
		}
		
		@Override
		public void run() 
		{
			Canvas c = null;
			
			// Timing starts from a zero quantum with CurTime equal to LastTime, so the first frame
			// advances no game time.
			Hub.TimeQuantum = 0.0f;
			Hub.LastTime = System.currentTimeMillis();
			Hub.CurTime = Hub.LastTime;
			
			int delta = -1;
			
			// Frame budget in milliseconds. For example, BaseFps 30 gives 33. With BaseFps at 0 or
			// below delta stays -1 and the loop never sleeps.
			if (Hub.BaseFps > 0) {
				delta = (int)(1000.0f / Hub.BaseFps);
			}
			
			if (!Hub.Game.isStarted()) {
        		Hub.Game.startGame();
			}
			
			mMode = STATE_RUNNING;
			
			// Runs until killThread clears Hub.ThreadRun. Each pass handles one frame, or one idle
			// wait when the view is hidden or not yet allowed.
			while (Hub.ThreadRun) {
				
                if (mVisible && mAllow)
                {                
                	Hub.CurTime = System.currentTimeMillis();
                	// Exponential smoothing: with TimerInertness 0.9, a previous quantum of 0.016
                	// and a 40 ms gap, the result is 0.9 * 0.016 + 0.1 * 0.040 = 0.0184 s. The
                	// clamp to 0..0.1 stops a long stall, such as the hidden-view sleep that
                	// leaves LastTime old, from jumping the game forward.
                	Hub.TimeQuantum = Hub.TimeQuantum * Hub.TimerInertness + ((Hub.CurTime - Hub.LastTime) / 1000.0f) * (1.0f - Hub.TimerInertness);
                	
                	if (Hub.TimeQuantum < 0.0f) {
                		Hub.TimeQuantum = 0.0f;
                	}
                	
                	if (Hub.TimeQuantum > 0.1f) {
                		Hub.TimeQuantum = 0.1f;
                	}
                	
                	Hub.LastTime = Hub.CurTime;                	
                	
                	if (mNoMsgDelay > 0.0f) {
                		mNoMsgDelay -= Hub.TimeQuantum;
                		
                		if (mNoMsgDelay < 0.0f) {
                			mNoMsgDelay = 0.0f;
                		}
                	}
                	
                	switch (mMode) {
                		case STATE_RUNNING: {                  				
                			// Only the copy and reset happen under msgLock, so input callbacks are
                			// blocked for just that span.
                			msgLock.lock();
                			try {
                				if (mMessageIterator > 0) {
                					flipMessages();
                					clearMessages();
                				}
                			} finally {
                				msgLock.unlock();
                			}
                			
                			if (mTmpMessageIterator != 0) {
                				for (int n = 0; n < mTmpMessageIterator; n++) {
                					
                					if (mTmpMessages[n].message != 0) {
                						
                						// When sound is not muted, volume key presses are handled
                						// here and never reach the level. Each press moves the
                						// volume by 0.05, clamped to 0..1 (0.98 up becomes 1.0),
                						// refreshes the overlay and plays a ding. When sound is
                						// muted these keys go to Hub.Levels.handle like any other
                						// key.
                						if (!Hub.Sound.isMuted() && mTmpMessages[n].message == KEY_DOWN && (mTmpMessages[n].val1 == KeyEvent.KEYCODE_VOLUME_UP || mTmpMessages[n].val1 == KeyEvent.KEYCODE_VOLUME_DOWN)) {
                							float curvol = Hub.Sound.getVolume();
                							
                							if (mTmpMessages[n].val1 == KeyEvent.KEYCODE_VOLUME_UP) {
                								curvol += 0.05f;
                							} else {
                								curvol -= 0.05f;
                							}
                							
                							if (curvol < 0.0f) {
                								curvol = 0.0f;
                							}
                							
                							if (curvol > 1.0f) {
                								curvol = 1.0f;
                							}
                							
                							Hub.Sound.setVolume(curvol);
                							setupGraphicsForSoundVolume();
                							Hub.Sound.playSound(R.raw.cg_ding2);
                						} else {           							
                							Hub.Levels.handle(mTmpMessages[n]);                							
                						}
                					}
                				}
                				
                				clearTmpMessages();                				
            				}
                			// Runs every frame, after the frame's input is handled and before
                			// doProcess, so a button released by its timer reaches the level at once.
                			Hub.Levels.dispatchAllGuiMessages();
                			
                			doProcess();                			
                			c = null;
                  			
                  			 try {
                  				// lockCanvas can return null while the surface is unavailable. The
                  				// frame's processing has already run, and only drawing is skipped.
                  				c = mSurfaceHolder.lockCanvas(null);
                  			 } catch (Exception ex) {
                  				 ex.printStackTrace();
                  			 }
                  			 
                  			 if (c != null) {
                  				 synchronized (mSurfaceHolder) {
                  					 // While Hub.Orientation is set, a black square and the
                  					 // orientation sprite replace the game picture.
                  					 if (Hub.Orientation) {                  						
                  						 mDbgPaint.setColor(Color.argb(255, 0, 0, 0));
                  						 mDbgPaint.setStyle(Paint.Style.FILL);
                  						 c.drawRect(0, 0, 480, 480, mDbgPaint);
                  						 mOrientSprite.draw(c);
                  					 } else {
                  						 if (!Hub.ScaleOn) {                      	                	
                  	                    	doDraw(c);
                  						 } else {
                  							doDraw(bmpCanvas);
                  							rtdst.set(0, 0, Hub.ScreenX, Hub.ScreenY);
                  							c.drawBitmap(canvasBitmap, rtsrc, rtdst, bmpPaint);
                  						 }
                  					 }
                  				 }
                  				 
                  				 mSurfaceHolder.unlockCanvasAndPost(c);
                  			 }
                			
                  			 // Sleeps for whatever remains of the frame budget after the frame's
                  			 // work. With delta 33 and 20 ms already spent since CurTime, it
                  			 // sleeps 13 ms.
                  			 if (delta != -1) {
                  				 if ((System.currentTimeMillis() - Hub.CurTime) < delta) {
                  					 long sleep_time = delta - (System.currentTimeMillis() - Hub.CurTime);
                  					 
                  					 if (sleep_time < 0) {
                  						 sleep_time = 0;
                  					 }
                  					 
                  					 try {
                  						 Thread.sleep(sleep_time);
                  					 } catch (InterruptedException e) {
                  					 }
                  				 }
                  			 }
                			
                			break;
                		}
                		
                		// While paused, no input is consumed and no game time passes. Events keep
                		// accumulating in mMessages up to 100, and the still game image is redrawn
                		// under a 50% black layer with the pause sprite centered.
                		case STATE_PAUSE: {                    		
                    		c = null;
                    		
                    		try {
                    			c = mSurfaceHolder.lockCanvas(null);
                    		} catch (Exception ex) {
                    			ex.printStackTrace();
                    		}
                    		
                    		if (c != null) {
                    			synchronized (mSurfaceHolder) {
                    				if (Hub.Orientation) {
                    					mDbgPaint.setColor(Color.argb(255, 0, 0, 0));
                    					mDbgPaint.setStyle(Paint.Style.FILL);
                    					c.drawRect(0, 0, 480, 480, mDbgPaint);
                    					mOrientSprite.draw(c);
                    				} else {
                    					Canvas draw_canvas = c;
                    					
                    					if (Hub.ScaleOn) {
                      	                    draw_canvas = bmpCanvas;
                      				    }
                    					
                    					doDraw(draw_canvas);
                    					mDbgPaint.setColor(Color.argb(128, 0, 0, 0));
                    					mDbgPaint.setStyle(Paint.Style.FILL);
                    					draw_canvas.drawRect(0, 0, 320, 480, mDbgPaint);
                    					mPauseSprite.setPos((320 - mPauseSprite.getWidth()) / 2, (480 - mPauseSprite.getHeight()) / 2);
                    					mPauseSprite.draw(draw_canvas);
                    					
                    					if (Hub.ScaleOn) {
                    						rtdst.set(0, 0, Hub.ScreenX, Hub.ScreenY);
                    						c.drawBitmap(canvasBitmap, rtsrc, rtdst, bmpPaint);
                      				    }
                    				}
                    				
                    				// The 50 ms sleep is inside the synchronized block and before
                    				// the canvas is posted, which limits a paused loop to about 20
                    				// redraws a second.
                    				try {
                    					Thread.sleep(50L);
                    				} catch (Exception ex) {}
                    			}
                    			
                    			mSurfaceHolder.unlockCanvasAndPost(c);
                    		}    
                    		
                    		break;
                		}
                	}
                } else {                	
                	try { 
                		Thread.sleep(100L);
                	} catch (InterruptedException ie) {}
                } 
			}
		}
		
		public void setSurfaceSize(int width, int height) {
		}
		
		/**
		 * Only a paused thread is switched back. The timers are reset and the quantum zeroed so
		 * the time spent paused is not fed into the first resumed frame.
		 */
		public void unpause() {
			pauseLock.lock();
			try {
				if (mMode == STATE_PAUSE) {
					mMode = STATE_RUNNING;
					Hub.LastTime = System.currentTimeMillis() + 0L;
					Hub.CurTime = Hub.LastTime;
					Hub.TimeQuantum = 0.0f;
				}
			} finally {
				pauseLock.unlock();
			}
		}
		
		/**
		 * Reads mMode without pauseLock, so the answer can change right after it returns.
		 */
		public boolean isPaused() {
			return mMode == STATE_PAUSE;
		}		
		
		/**
		 * Only a running thread becomes paused. The quantum is zeroed in every case, so the next
		 * smoothed value starts from 0.
		 */
		public void pause() {
			pauseLock.lock();
			try {
				if (mMode == STATE_RUNNING) {
					mMode = STATE_PAUSE;
				}
				
				Hub.TimeQuantum = 0.0f;
			} finally {
				pauseLock.unlock();
			}
		}
		
		/**
		 * Pressed state per key code 0..128, written under msgLock by doKeyDown and doKeyUp and
		 * read by getKeyStatus.
		 */
		private boolean[] m_keys = null;
		
		/**
		 * During the mNoMsgDelay window the event is refused and false is returned, so the view
		 * reports it as unhandled.
		 */
		public boolean doTouchEvent(MotionEvent msg) {
			if (mNoMsgDelay > 0.0f) {
				return false;
			}
			
			msgLock.lock();
			try {
				int action = msg.getAction();
				int message = 0;
				
				switch (action) {
					case MotionEvent.ACTION_MOVE: {
						message = TOUCH_MOVE;
						break;
					}
					
					case MotionEvent.ACTION_DOWN: {
						message = TOUCH_DOWN;
						break;
					}
					
					case MotionEvent.ACTION_UP: {
						message = TOUCH_UP;
						break;
					}
					
					case MotionEvent.ACTION_CANCEL: {
						message = TOUCH_CANCEL;
						break;
					}
				}
				
				// Unlisted actions (for example, secondary-pointer events) leave message at 0, so the
				// queued entry is skipped by flipMessages. Coordinates are divided by
				// Hub.TouchRatioX/Y before queueing.
				addMessage(message, (int)(msg.getX() / Hub.TouchRatioX), (int)(msg.getY() / Hub.TouchRatioY), 0);
			} finally {
				msgLock.unlock();
			}
			
			return true;
		}
		
		/**
		 * Key codes outside 0..128 are refused so m_keys cannot be indexed out of range. Modifier
		 * bits are OR-ed, so Alt plus Shift gives 3.
		 */
		public boolean doKeyDown(int keyCode, KeyEvent msg) {
			if (mNoMsgDelay > 0.0f) {
				return false;
			}
			
			if (keyCode < 0 || keyCode > 128) {
				return false;
			}
			
			msgLock.lock();
			try {
				m_keys[keyCode] = true;
				
				int shift_state = 0;
				
				if (msg.isAltPressed()) {
					shift_state |= ALT_PRESSED;
				}
				
				if (msg.isShiftPressed()) {
					shift_state |= SHIFT_PRESSED;
				}
				
				if (msg.isSymPressed()) {
					shift_state |= SYM_PRESSED;
				}
				
				addMessage(KEY_DOWN, keyCode, shift_state, 0);
			} finally {
				msgLock.unlock();
			}
			
			return true;
		}
		
		public static final int ALT_PRESSED = 0x01;
		public static final int SHIFT_PRESSED = 0x02;
		public static final int SYM_PRESSED = 0x04;
						
		/**
		 * Only one text slot exists: a later text answer replaces lastQueryVal before the level
		 * reads an earlier one. val0 tells the level whether this entry came with text.
		 */
		public void doQueryVal(int code, String query_val) {			
			msgLock.lock();
			try {
				if (query_val != null) {
					lastQueryVal = query_val;
					addMessage(QUERY_RESULT, code, 0, 1);
				} else {
					addMessage(QUERY_RESULT, code, 0, 0);
				}
			} finally {
				msgLock.unlock();
			}
		}
		
		/**
		 * Mirrors doKeyDown, including the refusal window and the range check, but clears the key
		 * flag and queues KEY_UP.
		 */
		public boolean doKeyUp(int keyCode, KeyEvent msg) {
			if (mNoMsgDelay > 0.0f) {
				return false;
			}
			
			if (keyCode < 0 || keyCode > 128) {
				return false;
			}
			
			msgLock.lock();
			try {
				m_keys[keyCode] = false;
				
				int shift_state = 0;
				
				if (msg.isAltPressed()) {
					shift_state |= ALT_PRESSED;
				}
				
				if (msg.isShiftPressed()) {
					shift_state |= SHIFT_PRESSED;
				}
				
				if (msg.isSymPressed()) {
					shift_state |= SYM_PRESSED;
				}
				
				addMessage(KEY_UP, keyCode, shift_state, 0);
			} finally {
				msgLock.unlock();
			}
			
			return true;
		}
		
		/**
		 * Reads the flag without msgLock. The value may lag a key event that is being recorded on
		 * another thread.
		 */
		public boolean getKeyStatus(int keyCode) {
			if (keyCode < 0 || keyCode > 128) {
				return false;
			}
			
			return m_keys[keyCode];
		}
	}
	
	public GameThread getThread() {
		return mThread;
	}
	
	/**
	 * Standard window-focus override. The game loop only runs while the
	 * window has focus.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		
		// Focus changes only toggle mVisible. The thread keeps running and idles in 100 ms sleeps
		// while the window is unfocused.
		if (mThread != null) {
			if (!hasWindowFocus) {
				mThread.mVisible = false;
			} else {
				mThread.mVisible = true;
			}
		}
	}
	
	/**
	 * Until this is called a started thread only idles. The caller must ensure mThread is not
	 * null, since no check is made here.
	 */
	public void go() {
		mThread.mAllow = true;
	}

	/* Callback invoked when the surface dimensions change. */
	@Override
	public void surfaceChanged(SurfaceHolder surfaceholder, int i, int w, int h)
	{
	}

	/* Callback invoked when the Surface has been created and is ready to be
	 * used. */
	@Override
	public void surfaceCreated(SurfaceHolder surfaceholder)
	{
		// Thread.start throws IllegalThreadStateException on a thread that was already started.
		// The catch means a second surfaceCreated only marks the view visible again.
		if (mThread != null) {
			mThread.mVisible = true;
			
			try {
				mThread.start();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/* Callback invoked when the Surface has been destroyed and must no longer
	 * be touched. WARNING: after this method returns, the Surface/Canvas must
	 * never be touched again! */
	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder)
	{
		// Only stops drawing and processing. The thread stays alive until killThread.
		if (mThread != null) {
			mThread.mVisible = false;
		}
	}

	/**
	 * Focusable in touch mode so key events reach this view. Hub.ThreadRun is set before the
	 * thread exists, and mAllow stays false until go().
	 */
	public GameProcessor(Context context) 
	{
		super(context);
		
		setFocusable(true);
		setFocusableInTouchMode(true);
		
		mHolder = getHolder();
		mHolder.addCallback(this);
		
		Hub.ThreadRun = true;
		
		mThread = new GameThread(mHolder, Hub.MainContext);
		mThread.mAllow = false;
    }
	
	/**
	 * Clears Hub.ThreadRun so run() leaves its loop, then waits for it to end. An interrupted join
	 * is retried, while any other exception is logged and the wait is abandoned. The reference is
	 * dropped either way.
	 */
	public void killThread() 
	{		
		if (mThread == null) {
			return;
		}
		
		Hub.ThreadRun = false;
		boolean retry = true;
		
		while (retry) 
		{
			try 
			{
				mThread.join();
				retry = false;
			}
			catch (InterruptedException e)
			{
			
			}
			catch (Exception ex) 
			{
				Hub.Log(ex);
				break;
			}
		}			
		
		mThread = null;
	}
	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		try {
			// Every key event waits 50 ms on the calling thread before it is handled.
			Thread.sleep(50);
		} catch (InterruptedException ie) {
			ie.printStackTrace();
		}
		
		if (firstPress) {
			firstPress = false; 
			if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
				Hub.EmergencyStart = true;
			} 
		}
		
		boolean ret = true;
						
		// CALL returns false so the system handles it. MENU and BACK are consumed here without
		// queueing anything, and their action happens in onKeyUp.
		if (keyCode == KeyEvent.KEYCODE_CALL) {
			ret = false;
		}
		else {	
			// MENU CALL
			
			if ( (keyCode == KeyEvent.KEYCODE_MENU) || (keyCode == KeyEvent.KEYCODE_BACK) ) {
				ret = true;
			} else {
				// Volume keys are always reported as handled, so the system does not change its
				// own volume. They reach the loop only while it is not paused.
				if ( (keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) ) {
					if (mThread != null) {
						if (!mThread.isPaused()) {
							mThread.doKeyDown(keyCode, msg);
						}
					}
					ret = true;
				} else {
					// Other keys are queued only while the loop runs. The result is doKeyDown's,
					// which is false during the input-refusal window.
					ret = (mThread == null) ? 
							   false :
								   (mThread == null || !mThread.isPaused()) ? 
										   mThread.doKeyDown(keyCode, msg) : false;
				}
			}
		}
		
		return ret;
	}
	
	@Override 
	public boolean onKeyUp(int keyCode, KeyEvent msg)
	{
		try {
			Thread.sleep(50);
		} catch (InterruptedException ie) {
			ie.printStackTrace();
		}
		
		// Any DPAD_CENTER release ends the emergency-start state that the first key press may have
		// set.
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			Hub.EmergencyStart = false;
		}
		
		boolean ret = true;
				
		if (keyCode == KeyEvent.KEYCODE_CALL) {
			ret = false;
		} else { 
		
			// MENU CALL
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				// MENU opens the activity's options menu. ret stays true, so the key counts as
				// consumed.
				Hub.MainContext.openOptionsMenu();
			}
			else if ( (keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) ) {
				if (mThread != null) {
					if (!mThread.isPaused()) {
						mThread.doKeyUp(keyCode, msg);
					}
				}					
				
				ret = true;
			} else {
				
				if (mThread == null) {
					ret = false;
				} else {
					// BACK MENU HANDLE
					if (keyCode == KeyEvent.KEYCODE_BACK) 
					{
						// BACK has three outcomes. With no dialog or fade and the loop paused, the
						// game resumes. With no dialog or fade and the loop running, the loop is
						// paused and a dialog is shown. Otherwise DialogShown is cleared.
						if (!Hub.DialogShown && !Hub.FadeShown && mThread != null && mThread.isPaused()) {
							
							Hub.ResumeGame();
							
							if (Hub.Sound != null) {
								Hub.Sound.resumeLoopSound();
							}
						} else if (!Hub.DialogShown && !Hub.FadeShown && (mThread != null) && !mThread.isPaused()) {
							if (Hub.MainContext != null) {
								if (!Hub.MainContext.isFinishing()) {
									if (Hub.Processor != null) {
										if (Hub.Processor.getThread() != null) {
												Hub.Processor.getThread().pause();
										}
									}
									
									AlertDialog.Builder dlgbldr = new AlertDialog.Builder(Hub.MainContext);				              
									dlgbldr.setIcon(R.drawable.saveandexit);
									dlgbldr.setTitle("Jewellust");
									dlgbldr.setCancelable(false);
			                         
									// The dialog depends on the active level: "menu" asks to quit,
									// "cardinal" offers return, save-and-exit or cancel, and every
									// other level offers return or cancel.
									if (Hub.Levels.getActiveGameName().equals("menu")) {
										dlgbldr.setMessage("Quit application?");
										
										dlgbldr.setPositiveButton("YES", new DialogInterface.OnClickListener() 
										{  
		                                    public void onClick(DialogInterface dialog, int whichButton)
		                                    {
		                                    	// Same exit sequence as EXIT_GAME_FROM_DRAW_THREAD:
		                                    	// user exit, pause, save, clear the flag, exit.
		                                    	Hub.Game.getMainData().userExit = true;
			   			                              	   		                              	   		
			   			                   		Hub.PauseGame();
			   			                   		
			   			                   		Hub.Game.saveAll(false);			   			                       			   				                       	
				                               	
				                               	Hub.DialogShown = false;		                               		                               	 			                            
				                               	Hub.ExitGame();
		                                    }
										});
		                                
										dlgbldr.setNegativeButton("NO", new DialogInterface.OnClickListener() 
										{  
		                                    public void onClick(DialogInterface dialog, int whichButton)
		                                    {
		                                    	if (Hub.Processor != null) {
				                               		if (Hub.Processor.getThread() != null) {
				                               			Hub.Processor.getThread().unpause();
				                               		}
				                               	}
		                                    	
		                                    	Hub.DialogShown = false;
		                                    }
										});
									} else if (!Hub.Levels.getActiveGameName().equals("cardinal")) {
										dlgbldr.setPositiveButton("RETURN TO MENU", new DialogInterface.OnClickListener() 
										{  
		                                    public void onClick(DialogInterface dialog, int whichButton)
		                                    {
		                                    	// The loop is unpaused before the level switch so
		                                    	// the menu starts with reset timers. The switch only
		                                    	// happens when Hub.Levels has a "menu" level.
		                                    	if (Hub.Processor != null) {
				                               		if (Hub.Processor.getThread() != null) {
				                               			Hub.Processor.getThread().unpause();
				                               		}
				                               	}
		                                    	
		                                    	Hub.DialogShown = false;
		                                    	
		                                    	if (Hub.Game != null) {
		                                    		Hub.Game.getMainData().userExit = true;
		                                  	   		                              	   		
		                                      		Hub.Game.saveAll(false);
		                                      		
		                                      		if (Hub.Sound != null) {
		                                      			Hub.Sound.stopLoopSound();
		                                      		}
		                                      		
		                                      		if (Hub.Levels != null) {
		                                      			if (Hub.Levels.get("menu") != null) {		
		                                      				
		                                      				// Leaving the "final" level first calls
		                                      				// proceedWithFinal, then resets the menu page and
		                                      				// starts "menu".
		                                      				if (Hub.Levels.getActiveGameName().equals("final")) {
		                                      					Hub.Game.proceedWithFinal();
		                                      				}
		                                      				
		                                      				MenuLevel ml = (MenuLevel)Hub.Levels.get("menu");
		                                      				
		                                      				if (ml != null) {
		                                      					ml.resetPageNo();
		                                      				}
			                                      			
		                                      				Hub.Game.startGameLevel("menu");
		                                      			}
		                                      		}
		                                      	}				                              	 			                            
				                            }
										});
		                                
										dlgbldr.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() 
										{  
		                                    public void onClick(DialogInterface dialog, int whichButton)
		                                    {
		                                    	if (Hub.Processor != null) {
				                               		if (Hub.Processor.getThread() != null) {
				                               			Hub.Processor.getThread().unpause();
				                               		}
				                               	}
		                                    	
		                                    	Hub.DialogShown = false;
		                                    }
										});
									} else {
										
										dlgbldr.setPositiveButton("RETURN TO MENU", new DialogInterface.OnClickListener() 
										{  
		                                    public void onClick(DialogInterface dialog, int whichButton)
		                                    {
		                                    	if (Hub.Processor != null) {
				                               		if (Hub.Processor.getThread() != null) {
				                               			Hub.Processor.getThread().unpause();
				                               		}
				                               	}
		                                    	
		                                    	Hub.DialogShown = false;
		                                    	
		                                    	if (Hub.Game != null) {
		                                    		Hub.Game.getMainData().userExit = true;
		                                  	   		                              	   		
		                                      		Hub.Game.saveAll(false);
		                                      		
		                                      		if (Hub.Sound != null) {
		                                      			Hub.Sound.stopLoopSound();
		                                      		}
		                                      		
		                                      		if (Hub.Levels != null) {
		                                      			if (Hub.Levels.get("menu") != null) {		
		                                      				
		                                      				if (Hub.Levels.getActiveGameName().equals("final")) {
		                                      					Hub.Game.proceedWithFinal();
		                                      				}		                                      				
		                                      				
		                                      				MenuLevel ml = (MenuLevel)Hub.Levels.get("menu");
		                                      				
		                                      				if (ml != null) {
		                                      					ml.resetPageNo();
		                                      				}
		                                      				
		                                      				Hub.Game.startGameLevel("menu");
		                                      			}
		                                      		}
		                                      	}				                              	 			                            
				                            }
										});
		                                
										// The one exit that sets userExit to false and calls
										// saveAll(true), unlike the other exits, which use true
										// and false.
										dlgbldr.setNeutralButton("SAVE AND EXIT", new DialogInterface.OnClickListener() 
										{  
		                                    public void onClick(DialogInterface dialog, int whichButton)
		                                    {
		                                    	Hub.DialogShown = false;
		                                    	
		                                    	if (Hub.Game != null) {
		                                    		Hub.Game.getMainData().userExit = false;
		                                  	   		                              	   		
		                                      		Hub.PauseGame();
		                	   			            Hub.Game.saveAll(true);                                      		                                          	
			   			                       	Hub.ExitGame();
		                                      	}		                              	 			                            
		                                    }
									    });
										
										dlgbldr.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() 
										{  
		                                    public void onClick(DialogInterface dialog, int whichButton)
		                                    {
		                                    	if (Hub.Processor != null) {
				                               		if (Hub.Processor.getThread() != null) {
				                               			Hub.Processor.getThread().unpause();
				                               		}
				                               	}
		                                    	
		                                    	Hub.DialogShown = false;
		                                    }
										});
									}
										
		                            // The flag is set before show so touches and further BACK
		                            // presses are ignored until a button clears it.
		                            Hub.DialogShown = true;
		                            dlgbldr.show();
								}									
							}
						} else {
							Hub.DialogShown = false;
						}
					} else {
						// Any other key is queued through doKeyUp, whose result becomes the return
						// value.
						ret = mThread.doKeyUp(keyCode, msg);
					}
				}
			}
		}
		
		return ret;
	}
	
	@Override 
	public boolean onTouchEvent(MotionEvent msg) 
	{	
		try {
			// Like the key handlers, each touch event first waits 50 ms on the calling thread.
			Thread.sleep(50);
		} catch (InterruptedException ie) {
			ie.printStackTrace();
		}
		
		// A touch is dropped, and false returned, when there is no thread, while the orientation
		// screen, a fade or a dialog is shown, or while paused. Otherwise doTouchEvent queues it
		// and its result is returned.
		return (mThread == null) ? 
				   false :
					   (Hub.Orientation) ?
							   false :
								   (Hub.FadeShown) ?
										   false :
											   (Hub.DialogShown) ?
													   false :
														   (!mThread.isPaused()) ? 
																   mThread.doTouchEvent(msg) : false;
	}
}
