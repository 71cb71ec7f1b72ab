/*
 * Runs the login screen: it applies the theme stored in default shared preferences, builds a
 * registration number and birth date form that validates as the user types, and sends the pair
 * with the Firebase instance token to the profile service when the user taps login or presses
 * Done. attemptLogin gates the request on network availability and validateInputs, then shows a
 * progress sheet until the Retrofit callback answers. A good profile has its credentials written
 * to preferences and is handed to FirebaseSync and FileUtility before MainActivity starts and this
 * activity finishes; error replies open bottom sheet dialogs instead. The two dialog fields are
 * shared by attemptLogin, the callbacks and onDestroy, which dismisses and clears them.
 */
package com.sollaza.websis.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.sollaza.websis.R;
import com.sollaza.websis.Websis;
import com.sollaza.websis.academics.DatePickerFragment;
import com.sollaza.websis.custom.BottomSheetDialog;
import com.sollaza.websis.data.ApiClient;
import com.sollaza.websis.data.FileUtility;
import com.sollaza.websis.data.FirebaseSync;
import com.sollaza.websis.data.ThemeColors;
import com.sollaza.websis.model.Profile;
import com.google.firebase.iid.FirebaseInstanceId;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LoginActivity extends AppCompatActivity
{
	/**
	 * Set on every onCreate from the system clock: Calendar.MONTH is zero-based, so the +1 gives 1
	 * to 12. Being static, these are shared by every instance.
	 */
	private static int currentMonth;
	private static int currentYear;
	/**
	 * Four digits, dash, two digits, dash, two digits, anchored at both ends: "1999-05-17"
	 * matches, while "1999-5-17" or a trailing space does not. Used both by the live watcher and
	 * by validateInputs.
	 */
	private static String birthDatePattern = "^\\d{4}-\\d{2}-\\d{2}$";
	
	/**
	 * Background for the login button, chosen in the theme switch of onCreate to match the
	 * selected theme; a theme value that matches no case leaves it 0.
	 */
	private int cardDrawableRes;
	private BottomSheetDialog errorDialog;
	/**
	 * progressDialog is nulled in onDestroy, so a reply arriving later skips its dismiss through
	 * the null check in the callbacks.
	 */
	private BottomSheetDialog progressDialog;
	private TextInputEditText birthDateInput;
	private TextInputEditText registrationNumberInput;
	private TextInputLayout birthDateLayout;
	private TextInputLayout registrationNumberLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme choice is read first because setTheme below must run before super.onCreate and
		// setContentView inflate any view; a missing key falls back to the light theme string.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String selectedTheme = preferences.getString(getString(R.string.key_theme), getString(R.string.theme_light));
		boolean coloredNavBar = preferences.getBoolean(getString(R.string.key_coloured_navigation_bar), false);
		
		Calendar calendar = Calendar.getInstance();
		Date currentDate = calendar.getTime();
		SimpleDateFormat yearFormat = new SimpleDateFormat("yy");
		currentMonth = calendar.get(Calendar.MONTH) + 1;
		// The "yy" pattern keeps the last two digits of the year, and parseInt drops a leading
		// zero, so "07" becomes 7.
		currentYear = Integer.parseInt(yearFormat.format(currentDate));
		
		/* Determine the night mode before setting the theme */
		if (selectedTheme.equals("Auto"))
		{
			Calendar cal = Calendar.getInstance();
			int hour     = cal.get(Calendar.HOUR_OF_DAY);
			
			// Night covers 19:00 to 06:59: hour 19 or 6 selects night mode, hour 7 or 18 selects
			// day. Setting the default night mode before setTheme lets the DayNight theme below
			// resolve to the matching variant.
			if ((hour >= 19 && hour <= 23) || (hour >= 0 && hour <= 6))
			{
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
			}
			
			else
			{
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
			}
		}
		
		/* Check if we want coloured navigation bar and set card drawable depending on theme */
		if (coloredNavBar)
		{
			// Matching is on the literal names, so a stored value other than Light, Dark, Black or
			// Auto sets neither the theme nor cardDrawableRes. This switch uses the
			// ColouredNavigationBar styles; the one below uses the plain ones with the same cards.
			switch (selectedTheme)
			{
				case "Light":
				{
					setTheme(R.style.AppTheme_Light_ColouredNavigationBar);
					cardDrawableRes = R.drawable.card_light_theme;
					break;
				}
				case "Dark":
				{
					setTheme(R.style.AppTheme_Dark_ColouredNavigationBar);
					cardDrawableRes = R.drawable.card_dark_theme;
					break;
				}
				case "Black":
				{
					setTheme(R.style.AppTheme_Black_ColouredNavigationBar);
					cardDrawableRes = R.drawable.card_black_theme;
					break;
				}
				case "Auto":
				{
					setTheme(R.style.AppTheme_DayNight_ColouredNavigationBar);
					
					// Called after setTheme so the check runs with the DayNight theme already
					// applied to this context; its result picks the light card, or else the black
					// one.
					if (ThemeColors.isTertiaryTextGrey900(this))
					{
						cardDrawableRes = R.drawable.card_light_theme;
					}
					
					else
					{
						cardDrawableRes = R.drawable.card_black_theme;
					}
					break;
				}
			}
		}
		
		else
		{
			switch (selectedTheme)
			{
				case "Light":
				{
					setTheme(R.style.AppTheme_Light);
					cardDrawableRes = R.drawable.card_light_theme;
					break;
				}
				case "Dark":
				{
					setTheme(R.style.AppTheme_Dark);
					cardDrawableRes = R.drawable.card_dark_theme;
					break;
				}
				case "Black":
				{
					setTheme(R.style.AppTheme_Black);
					cardDrawableRes = R.drawable.card_black_theme;
					break;
				}
				case "Auto":
				{
					setTheme(R.style.AppTheme_DayNight);
					
					if (ThemeColors.isTertiaryTextGrey900(this))
					{
						cardDrawableRes = R.drawable.card_light_theme;
					}
					
					else
					{
						cardDrawableRes = R.drawable.card_black_theme;
					}
					break;
				}
			}
		}

		// Only now, with the theme fixed, is the framework set up and the layout inflated;
		// reversing these would inflate views with the manifest theme.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		/* Set up the login form */
		AppCompatButton button = (AppCompatButton) findViewById(R.id.login);
		// Button taps and the Done key on the birth date field both lead to attemptLogin.
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				attemptLogin();
			}
		});
		
		// Both branches apply the same drawable; devices below Lollipop go through
		// setBackgroundResource with the same resource id.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
		{
			button.setBackground(ContextCompat.getDrawable(this, cardDrawableRes));
		}
		
		else
		{
			button.setBackgroundResource(cardDrawableRes);
		}
		
		// Plays fade_in for this screen and zoom_out for the one it replaces.
		overridePendingTransition(R.anim.fade_in, R.anim.zoom_out);
		Toolbar toolbar        = (Toolbar) findViewById(R.id.toolbar);
		final AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
		
		/* Collapse the app bar, then animate it back to its expanded position */
		if (appBarLayout != null)
		{
			// Collapsed without animation first, then expanded with animation 100 ms later on the
			// main thread, so the bar visibly slides open when the screen appears.
			appBarLayout.setExpanded(false, false);
			
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					appBarLayout.setExpanded(true, true);
				}
			}, 100);
		}
		
		registrationNumberInput = (TextInputEditText) findViewById(R.id.registrationNumber);
		birthDateInput = (TextInputEditText) findViewById(R.id.birthDate);
		registrationNumberLayout = (TextInputLayout) findViewById(R.id.registrationNumberField);
		birthDateLayout = (TextInputLayout) findViewById(R.id.birthDateField);
		
		birthDateInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
			{
				// Only IME_ACTION_DONE is consumed; other actions return false so the default
				// handling still runs.
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					attemptLogin();
					return true;
				}
				
				return false;
			}
		});
		
		registrationNumberInput.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
			
			@Override
			public void onTextChanged(CharSequence sequence, int start, int before, int count)
			{
				String registrationNumber = registrationNumberInput.getText().toString();
				
				// Live check on length alone: 8 or 10 characters show the error, exactly 9 clears
				// it; the characters themselves are not inspected here.
				if (registrationNumber.length() != 9)
				{
					registrationNumberLayout.setErrorEnabled(true);
					registrationNumberLayout.setError(getString(R.string.registrationNumberError));
					registrationNumberLayout.setErrorTextAppearance(R.style.TextAppearance_Error);
				}
				
				else
				{
					registrationNumberLayout.setErrorEnabled(false);
					registrationNumberLayout.setErrorTextAppearance(0);
				}
			}
			
			@Override
			public void afterTextChanged(Editable editable) {}
		});
		
		birthDateInput.addTextChangedListener(new TextWatcher()
		{
			// Holds whether the last key seen by the key listener was delete, so dashes are not
			// re-added while the user erases.
			private boolean deleteKeyPressed = false;
			
			@Override
			public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
			
			@Override
			public void onTextChanged(CharSequence sequence, int start, int before, int count)
			{
				/* Auto Dash */
				birthDateInput.setOnKeyListener(new View.OnKeyListener()
				{
					@Override
					public boolean onKey(View view, int keyCode, KeyEvent event)
					{
						deleteKeyPressed = keyCode == KeyEvent.KEYCODE_DEL;
						return false;
					}
				});
				
				// Example: typing the fourth digit of "1999" gives length 4 and the text becomes
				// "1999-"; typing "05" after it gives length 7 and "1999-05-". The setText call
				// fires this method again with length 5 or 8, which adds nothing. Without the
				// delete flag, erasing "1999-" to "1999" would put the dash straight back.
				if (!deleteKeyPressed)
				{
					String text = sequence.toString();
					int length  = text.length();
					
					if (length == 4 || length == 7)
					{
						char lastCharacter = text.charAt(length - 1);
						
						if (! (lastCharacter == '-'))
						{
							text = text + "-";
							birthDateInput.setText(text);
							birthDateInput.setSelection(text.length());
						}
					}
				}
				
				/* Handle errors */
				if (!birthDateInput.getText().toString().matches(birthDatePattern))
				{
					// Checked against the field's current text rather than sequence, so the error
					// reflects any dash just added.
					birthDateLayout.setErrorEnabled(true);
					birthDateLayout.setError(getString(R.string.dateOfBirthError));
					birthDateLayout.setErrorTextAppearance(R.style.TextAppearance_Error);
				}
				
				else
				{
					birthDateLayout.setErrorEnabled(false);
					birthDateLayout.setErrorTextAppearance(0);
				}
			}
			
			@Override
			public void afterTextChanged(Editable editable) {}
		});
		
		// The icon may be absent from the layout, hence the null check; tapping it opens
		// DatePickerFragment under the tag "datePicker".
		AppCompatImageView calendarIcon = (AppCompatImageView) findViewById(R.id.birthDateIcon);
		
		if (calendarIcon != null)
		{
			calendarIcon.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					DatePickerFragment newFragment = new DatePickerFragment();
					newFragment.show(getSupportFragmentManager(), "datePicker");
				}
			});
		}
		
		// Converts 4 dp to pixels with rounding: at density 2.625, 4 × 2.625 + 0.5 = 11 after the
		// int cast; at density 1 it gives 4.
		final float scale   = getResources().getDisplayMetrics().density;
		final int elevation = (int) (4 * scale + 0.5f);

		if (toolbar != null)
		{
			// Light and Dark both set the light popup overlay; Black and Auto leave whatever popup
			// theme the toolbar already has.
			if (selectedTheme.equals(getString(R.string.theme_light)))
			{
				toolbar.setPopupTheme(R.style.AppTheme_Light_PopupOverlay);
			}
			
			else if (selectedTheme.equals(getString(R.string.theme_dark)))
			{
				toolbar.setPopupTheme(R.style.AppTheme_Light_PopupOverlay);
			}
			
			toolbar.setTitle("Hi, let's get started");
		}

		setSupportActionBar(toolbar);
		
		/* Set elevation */
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
		{
			// Elevation is a view property from Lollipop on, so older devices keep the bars
			// without it.
			if (toolbar != null)
			{
				toolbar.setElevation(elevation);
			}
			
			if (appBarLayout != null)
			{
				appBarLayout.setElevation(elevation);
			}
		}
	}
	
	/**
	 * Obtains user details to be sent to Websis to attempt login; result is retrieved asynchronously.
	 */
	public void attemptLogin()
	{
		// Offline, no request is made and only the no-network sheet appears; the isFinishing guard
		// keeps the sheet off a closing window.
		if (!Websis.isNetworkAvailable())
		{
			View dialogView = View.inflate(this, R.layout.dialog_default, null);
			
			errorDialog = new BottomSheetDialog(this);
			errorDialog.setContentView(dialogView);
			errorDialog.setTitle(getString(R.string.error_no_network_title));
			errorDialog.setMessage(getString(R.string.error_no_network_message));
			
			if (!isFinishing())
			{
				errorDialog.show();
			}
		}
		
		else
		{
			// Read before validation and captured as finals so the callback stores exactly what
			// was sent, even if the fields change while the request is in flight.
			final String registrationNumber = registrationNumberInput.getText().toString();
			final String birthDate          = birthDateInput.getText().toString();
			
			// validateInputs also writes the error state onto each layout, so a failed check
			// leaves its message visible and sends nothing.
			if (validateInputs(
					registrationNumberLayout, birthDateLayout, registrationNumberInput, birthDateInput))
			{
				// The request carries the registration number, the birth date and the Firebase
				// instance token, in that order.
				Call<Profile> call = ApiClient.getService().fetchProfile(registrationNumber, birthDate, FirebaseInstanceId.getInstance().getToken());
			
				/* Show the progress dialog */
				View progressDialogView = View.inflate(this, R.layout.dialog_progress, null);
				progressDialog = new BottomSheetDialog(this);
				progressDialog.setContentView(progressDialogView);
				progressDialog.setMessage(getString(R.string.logging_in));
				
				if (!isFinishing())
				{
					progressDialog.show();
				}
			
				/* Attempt connection on a background thread */
				call.enqueue(new Callback<Profile>()
				{
					@Override
					public void onResponse(Call<Profile> call, Response<Profile> response)
					{
						// Dismissed first in every outcome; because onDestroy nulls this field, a
						// reply after destruction skips the dismiss.
						if (progressDialog != null)
						{
							if (progressDialog.isShowing())
							{
								progressDialog.dismiss();
							}
						}
					
						final Profile profile      = response.body();
						
						// An HTTP error status comes with no body: it is shown as a failed request.
						if (profile == null)
						{
							// Routed through onFailure so an empty reply gets the same generic
							// sheet; the throwable's text is not displayed there.
							onFailure(call, new Throwable(response.message()));
							return;
						}
						
						String details             = "";
					
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).edit();
					
						// An error profile is told apart by its details string compared with
						// string resources; details matching neither title show nothing and save
						// nothing.
						if (profile.isError())
						{
							View dialogView = View.inflate(LoginActivity.this, R.layout.dialog_default, null);
							errorDialog = new BottomSheetDialog(LoginActivity.this);
						
							details = profile.getErrorDetails();
						
							// Wrong credentials: only a sheet is shown, nothing is stored and the
							// user stays on the form.
							if (details.equals(getString(R.string.error_invalid_credentials_title)))
							{
								errorDialog.setContentView(dialogView);
								errorDialog.setTitle(getString(R.string.error_invalid_credentials_title));
								errorDialog.setMessage(getString(R.string.error_invalid_credentials_message));
							
								if (canShowDialog())
								{
									errorDialog.show();
								}
							}
						
							else if (details.equals(getString(R.string.error_websis_down_title)))
							{
								/* Save the details to databases */
								FirebaseSync.uploadProfile(profile);
								FileUtility.saveProfile(LoginActivity.this, profile);
							
								// When the service reports itself down, the profile it returned is
								// still stored and the sheet offers two buttons: OK opens
								// MainActivity and finishes this screen, Cancel only dismisses the
								// sheet.
								errorDialog.showCancelButton(true);
								errorDialog.setContentView(dialogView);
								errorDialog.setTitle(getString(R.string.error_websis_down_title));
								errorDialog.setMessage(getString(R.string.error_websis_down_message));
								
								if (canShowDialog())
								{
									errorDialog.show();
								}

								// Buttons are looked up in the sheet's content after
								// setContentView; a layout lacking either id leaves that button
								// without a listener.
								AppCompatButton okBtn     = (AppCompatButton) errorDialog.findViewById(R.id.dialog_ok);
								AppCompatButton cancelBtn = (AppCompatButton) errorDialog.findViewById(R.id.dialog_cancel);
							
								if (okBtn != null)
								{
									okBtn.setOnClickListener(
										new View.OnClickListener()
										{
											@Override
											public void onClick(View view)
											{
												Intent intent = new Intent(LoginActivity.this, MainActivity.class);
												intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												errorDialog.dismiss();
												startActivity(intent);
												finish();
											}
										});
								}
							
								if (cancelBtn != null)
								{
									cancelBtn.setOnClickListener(
										new View.OnClickListener()
										{
											@Override
											public void onClick(View view)
											{
												errorDialog.dismiss();
											}
										});
								}
							
								// Written whichever button is later pressed, with key_websis_down
								// set to true.
								editor.putString(getString(R.string.key_registration_number), registrationNumber)
										   .putString(getString(R.string.key_birth_date), birthDate)
										   .putBoolean(getString(R.string.key_logged_in), true)
										   .putBoolean(getString(R.string.key_websis_down), true).apply();
							}
						}
					
						else
						{
							// Success stores the credentials with key_logged_in true and
							// key_websis_down false before the profile is saved and the next
							// screen starts.
							editor.putString(getString(R.string.key_registration_number), registrationNumber)
									   .putString(getString(R.string.key_birth_date), birthDate)
									   .putBoolean(getString(R.string.key_logged_in), true)
									   .putBoolean(getString(R.string.key_websis_down), false).apply();
						
							/* Save the details to databases */
							FirebaseSync.uploadProfile(profile);
							FileUtility.saveProfile(LoginActivity.this, profile);
						
							String name_value  = "";
							String email_value = "";
						
							if (profile != null)
							{
								name_value = profile.getData().getStudentInformation().getName();
							}
						
							if (profile != null)
							{
								email_value = profile.getData().getContactInformation().getEmail();
							}
						
							/* Update the navigation drawer header where its views exist */
							if (MainActivity.navNameView != null)
							{
								// The nav header views are static fields of MainActivity and are
								// null until it has built them, so each is updated only when
								// present.
								MainActivity.navNameView.setText(name_value);
							}
						
							if (MainActivity.avatarText != null)
							{
								// The avatar shows the name's first character, e.g. "Ada" gives
								// "A".
								MainActivity.avatarText.setText(String.valueOf(name_value.charAt(0)));
							}
						
							if (MainActivity.navEmailView != null)
							{
								MainActivity.navEmailView.setText(email_value);
							}
						
							/* Proceed to main activity */
							Intent intent = new Intent(LoginActivity.this, MainActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
							// finish removes this screen so going back from MainActivity does not
							// return to the form.
							finish();
						}
					}
				
					// Reached for transport errors and, from onResponse, for replies without a
					// body; it always shows the miscellaneous title with the no-network message.
					@Override
					public void onFailure(Call<Profile> call, Throwable throwable)
					{
						if (progressDialog != null)
						{
							if (progressDialog.isShowing())
							{
								progressDialog.dismiss();
							}
						}
					
						/* Show error dialog */
						View dialogView = View.inflate(LoginActivity.this, R.layout.dialog_default, null);
						errorDialog = new BottomSheetDialog(LoginActivity.this);
						errorDialog.setContentView(dialogView);
						errorDialog.setTitle(getString(R.string.error_miscellaneous_title));
						errorDialog.setMessage(getString(R.string.error_no_network_message));
					
						// canShowDialog keeps a late reply from showing a sheet on a finishing or
						// destroyed activity.
						if (canShowDialog())
						{
							errorDialog.show();
						}
					}
				});
			}
		}
	}
	
	/**
	 * Static, so it works only on the views passed in and sets their error states as it goes.
	 * Checks run in a fixed order and stop at the first failure: empty number, empty date, number
	 * length 9, date length 10, then the pattern. Example: "123" with an empty date reports only
	 * the empty date, since the number's length is not checked yet. Returns true only when all
	 * five pass.
	 */
	public static boolean validateInputs(TextInputLayout registrationNumberLayout,
	                                     TextInputLayout birthDateLayout,
	                                     TextInputEditText registrationNumberInput,
	                                     TextInputEditText birthDateInput)
	{
		boolean result = false;
		String registrationNumber = registrationNumberInput.getText().toString();
		String dateOfBirth        = birthDateInput.getText().toString();
		
		/* Handle error for registration number field */
		if (registrationNumber.equals(""))
		{
			registrationNumberLayout.setErrorEnabled(true);
			registrationNumberLayout.setError("Can't be empty");
			registrationNumberLayout.setErrorTextAppearance(R.style.TextAppearance_Error);
		}
		
		else
		{
			registrationNumberLayout.setErrorEnabled(false);
			registrationNumberLayout.setErrorTextAppearance(0);
			
			if (dateOfBirth.equals(""))
			{
				birthDateLayout.setErrorEnabled(true);
				birthDateLayout.setError("Can't be empty");
				birthDateLayout.setErrorTextAppearance(R.style.TextAppearance_Error);
			}
			
			else
			{
				birthDateLayout.setErrorEnabled(false);
				birthDateLayout.setErrorTextAppearance(0);
				
				if (registrationNumber.length() != 9)
				{
					registrationNumberLayout.setErrorEnabled(true);
					registrationNumberLayout.setError("Not a valid format");
					registrationNumberLayout.setErrorTextAppearance(R.style.TextAppearance_Error);
				}
				
				else
				{
					registrationNumberLayout.setErrorEnabled(false);
					registrationNumberLayout.setErrorTextAppearance(0);
					
					/* Handle field for dob field */
					if (dateOfBirth.length() != 10)
					{
						birthDateLayout.setErrorEnabled(true);
						birthDateLayout.setError("Must be in the YYYY-MM-DD format");
						birthDateLayout.setErrorTextAppearance(R.style.TextAppearance_Error);
					}
					
					else
					{
						birthDateLayout.setErrorEnabled(false);
						birthDateLayout.setErrorTextAppearance(0);
						
						/* Check to see if the string is not in the required format */
						if (!dateOfBirth.matches(birthDatePattern))
						{
							birthDateLayout.setErrorEnabled(true);
							birthDateLayout.setError("Must be in the YYYY-MM-DD format");
							birthDateLayout.setErrorTextAppearance(R.style.TextAppearance_Error);
						}
						
						else
						{
							birthDateLayout.setErrorEnabled(false);
							birthDateLayout.setHintTextAppearance(0);
							result = true;
						}
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * A dialog needs a live window: not once the activity is finishing or, from API 17 on where
	 * isDestroyed exists, destroyed (a late reply after a rotation).
	 */
	private boolean canShowDialog()
	{
		return !isFinishing() && (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed());
	}
	
	@Override
	public void onDestroy()
	{
		registrationNumberInput = null;
		birthDateInput         = null;
		
		// Open sheets are dismissed before the window goes away, which avoids a leaked window; the
		// fields are then nulled so a late callback's progressDialog check finds nothing to
		// dismiss.
		if (errorDialog != null)
		{
			if (errorDialog.isShowing())
			{
				errorDialog.dismiss();
			}
		}
		
		if (progressDialog != null)
		{
			if (progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
		}
		
		errorDialog = null;
		progressDialog = null;
		super.onDestroy();
	}
}
