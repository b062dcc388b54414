/*
 * Lets the user view and change the saved prayer-time settings: suhoor and iftar minute offsets,
 * start date, location, daylight flag, juristic method and calculation method. onCreate gives each
 * control a listener that writes its change straight through the shared DynamicHelper, then loads
 * the stored Esetting and fills the controls from it. The helper, the loaded setting and the date
 * label are static so that the nested static DatePickerFragment can read and update them; they
 * hold whatever the most recent onCreate set. The location comes from the fused provider's last
 * known fix, reverse-geocoded by the helper when it can be.
 */
package com.jalvatix.eramzan;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import entity.Esetting;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import util.DynamicHelper;

public class SettingsActivity extends AppCompatActivity {
    Button btnstartdate,btnsehroffsetmin,btnsehroffsetplus,btniftaroffsetmin,btniftaroffsetplus,btnlocation;
    /**
     * Static so that DatePickerFragment, which has no reference to this activity, can persist the
     * chosen date; it is assigned in onCreate, so it is null until the first onCreate runs.
     */
    static DynamicHelper helper;
    /**
     * The settings row loaded in onCreate; the date dialog reads its start date to preselect a day
     * and writes the new date back into it.
     */
    static Esetting esetting;
    TextView tvsehroffset, tviftaroffset,tvlocation;
    RadioGroup rgcalculationmethod,rgjuristicmethod,rgdaylight;
    /**
     * Request code sent with the permission request in getLocation.
     */
    private static final int REQUEST_FINE_LOCATION=21;

    /**
     * Static for the same reason as helper: onDateSet writes the chosen date into it.
     */
    static TextView tvdate;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar up arrow acts like the back key, so leaving this screen goes through
        // onBackPressed rather than parent-activity navigation.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        tvsehroffset=findViewById(R.id.tvsehroffset);
        tviftaroffset=findViewById(R.id.tviftaroffset);
        tvlocation=findViewById(R.id.tvlocation);
        tvdate=findViewById(R.id.tvdate);

        btnstartdate=findViewById(R.id.btnstartdate);
        btnstartdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shown through the framework fragment manager because DatePickerFragment extends
                // android.app.DialogFragment, not the support version.
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.show(getFragmentManager(), "datePicker");
            }
        });

        btnsehroffsetmin=findViewById(R.id.btnsehroffsetmin);
        btnsehroffsetmin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The label itself holds the current offset in minutes: it is parsed, changed
                    // by one, shown again and persisted, so "3" becomes 2 and 2 is saved. A
                    // non-numeric label makes parseInt throw, and here that is only logged.
                    int value = Integer.parseInt(tvsehroffset.getText().toString());
                    value = value - 1;
                    tvsehroffset.setText(String.valueOf(value));
                    helper.updateSuhoorOffset(value);
                }
                catch(Exception ex){
                    Log.e("SettingsActivity",""+ex);
                }
            }
        });

        btnsehroffsetplus=findViewById(R.id.btnsehroffsetplus);
        btnsehroffsetplus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same read-modify-write as the minus button, in the other direction: "-1" becomes
                // 0.
                int value=Integer.parseInt(tvsehroffset.getText().toString());
                value = value + 1;
                tvsehroffset.setText(String.valueOf(value));
                helper.updateSuhoorOffset(value);
            }
        });

        btniftaroffsetmin=findViewById(R.id.btniftaroffsetmin);
        btniftaroffsetmin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same step on the iftar label: "0" becomes -1, which updateIftarOffset saves.
                int value=Integer.parseInt(tviftaroffset.getText().toString());
                value = value - 1;
                tviftaroffset.setText(String.valueOf(value));
                helper.updateIftarOffset(value);
            }
        });

        btniftaroffsetplus=findViewById(R.id.btniftaroffsetplus);
        btniftaroffsetplus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Iftar label up by one: "0" becomes 1.
                int value=Integer.parseInt(tviftaroffset.getText().toString());
                value = value + 1;
                tviftaroffset.setText(String.valueOf(value));
                helper.updateIftarOffset(value);
            }
        });

        btnlocation=findViewById(R.id.btnlocation);
        btnlocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getLocation();
            }
        });

        rgcalculationmethod=findViewById(R.id.rgcalculationmethod);
        rgjuristicmethod=findViewById(R.id.rgjuristicmethod);
        rgdaylight=findViewById(R.id.rgdaylight);
        // Listeners are attached before the saved values are checked at the end of onCreate, so
        // those check calls can trigger them and write the loaded values back through the helper.
        rgdaylight.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Off is stored as 0 and on as 1, which matches how the loading code below picks
                // the button.
                switch(i){
                    case R.id.rbdaylightoff:
                        helper.updateDaylight(0);
                        break;
                    case R.id.rbdaylighton:
                        helper.updateDaylight(1);
                        break;
                }
            }
        });
        rgjuristicmethod.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch(i){
                    case R.id.rbjmethod1:
                        helper.updateJuristic(0);
                        break;
                    case R.id.rbjmethod2:
                        helper.updateJuristic(1);
                        break;
                }
            }
        });
        rgcalculationmethod.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // The seven buttons map in order to stored codes 0 to 6; for example, rbmethod3
                // saves 2.
                switch(i){
                    case R.id.rbmethod1:
                        helper.updateMethod(0);
                        break;
                    case R.id.rbmethod2:
                        helper.updateMethod(1);
                        break;
                    case R.id.rbmethod3:
                        helper.updateMethod(2);
                        break;
                    case R.id.rbmethod4:
                        helper.updateMethod(3);
                        break;
                    case R.id.rbmethod5:
                        helper.updateMethod(4);
                        break;
                    case R.id.rbmethod6:
                        helper.updateMethod(5);
                        break;
                    case R.id.rbmethod7:
                        helper.updateMethod(6);
                        break;
                }
            }
        });
        // Created here, after the listeners are attached but before the check calls below, so any
        // listener those calls trigger finds a helper to write through.
        helper=new DynamicHelper(getApplicationContext());
        esetting=helper.getSetting();

        tvsehroffset.setText(String.valueOf(esetting.getSehrOffset()));
        tviftaroffset.setText(String.valueOf(esetting.getIftarOffset()));
        tvlocation.setText(esetting.getLocation());
        tvdate.setText(esetting.getStartDate());
        // Any daylight value other than 0 shows as on.
        if(esetting.getDaylight()==0)
            rgdaylight.check(R.id.rbdaylightoff);
        else
            rgdaylight.check(R.id.rbdaylighton);

        // Any juristic value other than 0 selects the second button.
        if(esetting.getJuristic()==0)
            rgjuristicmethod.check(R.id.rbjmethod1);
        else
            rgjuristicmethod.check(R.id.rbjmethod2);

        // Codes 0 to 5 select rbmethod1 to rbmethod6; 6 and any other value fall through to
        // rbmethod7, so a stored 9 shows as the seventh method.
        if(esetting.getMethod()==0)
            rgcalculationmethod.check(R.id.rbmethod1);
        else if(esetting.getMethod()==1)
            rgcalculationmethod.check(R.id.rbmethod2);
        else if(esetting.getMethod()==2)
            rgcalculationmethod.check(R.id.rbmethod3);
        else if(esetting.getMethod()==3)
            rgcalculationmethod.check(R.id.rbmethod4);
        else if(esetting.getMethod()==4)
            rgcalculationmethod.check(R.id.rbmethod5);
        else if(esetting.getMethod()==5)
            rgcalculationmethod.check(R.id.rbmethod6);
        else
            rgcalculationmethod.check(R.id.rbmethod7);
    }

    /**
     * Date dialog for the start date; it reaches the activity's state only through the static
     * helper, esetting and tvdate fields.
     */
    public static class DatePickerFragment extends DialogFragment  implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            Date date=null;
            try {
                // Parsed with the default locale and time zone, so a successful result is midnight
                // local time on the stored day.
                date = new SimpleDateFormat("yyyy/MM/dd").parse(esetting.getStartDate());
            }
            catch (ParseException ex){
            }

            // Default to the saved start date, or today if it can't be parsed
            final Calendar c = Calendar.getInstance();

            if(date!=null)
            c.setTime(date);

            int year = c.get(Calendar.YEAR);
            // Calendar months are zero-based, which is what DatePickerDialog expects, so no
            // adjustment is made here; May gives 4.
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        /**
         * Receives the zero-based month, so 1 is added before formatting: picking 17 May 2018
         * gives month 4 and the string 2018/5/17, with no zero padding. The same string goes to
         * the label, the database and the in-memory setting, so a reopened dialog starts from it.
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {
            tvdate.setText(year+"/"+(month+1)+"/"+day);
            helper.updateStartDate(year+"/"+(month+1)+"/"+day);
            esetting.setStartDate(year+"/"+(month+1)+"/"+day);
        }
    }

    private void getLocation() {
        // Reads the last known fix only when fine-location permission is granted; otherwise the
        // call only asks for the permission and returns without fetching a location.
        FusedLocationProviderClient mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            mFusedLocationProviderClient.getLastLocation()
                    .addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // getLastLocation can succeed with null when no fix is cached, and
                            // then nothing is saved or shown.
                            if (location != null) {
                                // Reverse lookup through the helper; a found address is saved as
                                // is and its locality shown.
                                Address address = helper.getLocation(getApplicationContext(), location);
                                if (address != null) {
                                    helper.updateLocation(address);
                                    tvlocation.setText(address.getLocality()+"");

                                } else {
                                    // With no address, one is built from the raw coordinates under
                                    // the label Current Location, so the coordinates are still
                                    // saved and something is shown.
                                    address = new Address(Locale.getDefault());
                                    address.setLatitude(location.getLatitude());
                                    address.setLongitude(location.getLongitude());
                                    address.setLocality("Current Location");
                                    helper.updateLocation(address);
                                    tvlocation.setText(address.getLocality()+"");
                                }
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // A failed lookup is only logged; the label and the saved location
                            // stay unchanged.
                            Log.d("SettingsActivity", "Error trying to get last GPS location");
                            e.printStackTrace();
                        }
                    });
        } else {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION
            }, REQUEST_FINE_LOCATION);
        }
    }
}
