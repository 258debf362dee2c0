/*
 * Shows the inserts that match a ring and teeth choice in a horizontal gallery, and opens
 * ControlActivity for the tapped one. onCreate stores the ring and teeth indices from the
 * launching intent in static fields, then builds InsertAdapter. The adapter's constructor reads
 * the raw insert_param resource line by line and keeps only the rows whose first two columns equal
 * those indices. It fills two index-aligned lists, insert data and decoded pictures, so one
 * gallery position picks both the image shown and the parameters sent on.
 */
package com.selnodex.p5xs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class SelectInsertActivity extends ActeonActivity {
    private final int PICKER = 1;
    
    private InsertAdapter adapter;
    private Gallery gallery;
    private static final String TAG = "InsertChoice";
    private int currentInsert = 0;
    protected static int selectedRing;
	protected static int selectedTeeth;
    
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG,"SELECT INSERT ACTIVITY");
        setContentView(R.layout.activity_select_insert);
        gallery = (Gallery) findViewById(R.id.insertCoverflow); //create coverflow

		Intent intent = getIntent();
		// Both indices fall back to 1 when the extra is absent. They must be stored before the
		// adapter is created below, because its constructor filters rows by these static fields.
		selectedRing = intent.getIntExtra("ringIndex", 1);
		selectedTeeth = intent.getIntExtra("teethIndex", 1);
		Log.d(TAG, "Selected ring = "+selectedRing+" and selected teeth "+selectedTeeth);

        adapter = new InsertAdapter(this);
        gallery.setAdapter(adapter);
        gallery.setSpacing(30);

        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
				// The position indexes inserts directly; this works because each matching row is
				// added to inserts and its bitmap to imageBitmaps together, in file order.
				Insert insert = adapter.inserts.get(position);
				doNotDisconnectWhenActivityDisapear=true;
		        Intent myIntent = new Intent(SelectInsertActivity.this, ControlActivity.class);
		        // The control screen gets mode 1, the gallery position, and the chosen row's name,
		        // power, maximum power and irrigation values.
		        myIntent.putExtra("mode", 1);
		        myIntent.putExtra("insertIndex", position);
				myIntent.putExtra("maxPower", insert.maxPower);
				myIntent.putExtra("insertName", insert.insertName);
				myIntent.putExtra("power", insert.power);
				myIntent.putExtra("irrig", insert.irrigation);
		        startActivity(myIntent);
			}
		});
	
	}
	
	
	@Override
	protected void onPause() {
	    super.onPause();
	}
    
	
	public class InsertAdapter extends BaseAdapter {
		private static final String TAG = "InsertList";
		private Context galleryContext;
		public List<Insert> inserts;
		private List<Bitmap> imageBitmaps;

		int defaultItemBackground;
		Bitmap placeholder;

		/**
		 * nbInserts counts appended rows; nbInsertForSelection takes its value once loading ends
		 * and is what getCount reports.
		 */
		private int nbInserts;
		private int nbInsertForSelection;
		
		/**
		 * Read CSV file and construct actual Inserts based on Ring and Teeth selection
		 */
		public void updateFromSelectedElement() {
			
			InputStream is = galleryContext.getResources().openRawResource(R.drawable.insert_param);
	        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	        String line, drawableName;

	        try {
	            while ((line = reader.readLine()) != null) {
		        	// Rows are comma-separated as ring, teeth, name, power, maximum power,
		        	// irrigation. For example, with ring 2 and teeth 3 selected, the row
		        	// 2,3,ABC,4,8,1 gives name abc, drawable e4x_abc, power 4, maxPower 8 and
		        	// irrigation 1, while a row starting 2,4 is skipped after parsing only its
		        	// first two columns.
		        	String[] RowData = line.split(",");
		        	Insert insert = new Insert();
		        	insert.ring = Integer.parseInt(RowData[0]);
		        	insert.teeth = Integer.parseInt(RowData[1]);
		        	if (insert.ring==selectedRing && insert.teeth == selectedTeeth) {
		        		insert.insertName = RowData[2].toLowerCase();
		        		drawableName= "e4x_"+RowData[2].toLowerCase();
		        		Log.d(TAG,"Add insert "+insert.insertName);
		        		insert.power = Integer.parseInt(RowData[3]);
		        		insert.maxPower = Integer.parseInt(RowData[4]);
		        		insert.irrigation = Integer.parseInt(RowData[5]);
		        		// getIdentifier resolves the drawable by name at run time and returns 0
		        		// when no drawable of that name exists.
		        		insert.resourceId = galleryContext.getResources().getIdentifier(drawableName,"drawable", galleryContext.getPackageName());
		        		Bitmap b = BitmapFactory.decodeResource(getResources(), insert.resourceId);
		
		        		inserts.add(insert);
		        		imageBitmaps.add(b);
		        		nbInserts++;
		        	}
	            }
	        } catch (IOException e) {
	            // reading stops; inserts read so far are kept
	        } finally {
	        	
	            // The stream is closed whether or not reading failed, and an error on close is
	            // ignored.
	            try {
	                is.close();
	            } catch (IOException e) {
	            }       
	        }       
	        
	        nbInsertForSelection = nbInserts;

			
		}
		
		/**
		 * Construction. Prepare list of Insert objects and their pictures
		 * @param c
		 */
		public InsertAdapter(Context c) {
			this.galleryContext = c;
			
			inserts = new ArrayList<Insert>();
			imageBitmaps = new ArrayList<Bitmap>();
			nbInserts = 0;
			
			updateFromSelectedElement();
		}

		/**
		 *@see android.widget.SpinnerAdapter#getCount()
		 */
		public int getCount(){
			return nbInsertForSelection;
		}

		/**
		 * @see android.widget.SpinnerAdapter#getItem(int)
		 */
		public Object getItem(int position){
			// Returns the position itself, not an Insert; the row data is reached through the
			// public inserts list.
			return position;
		}

		/**
		 * @see android.widget.SpinnerAdapter#getItemId(int)
		 */
		public long getItemId(int position){
			return position;
		}

        public View getView(int position, View convertView, ViewGroup parent){
        	ImageView imageView;
            imageView = new ImageView(galleryContext);         
            imageView.setImageBitmap(imageBitmaps.get(position));
            // A new ImageView is built on each call. Its pixel size is 267 by 292 when the isPhone
            // resource is true and 223 by 244 otherwise, and FIT_CENTER scales the bitmap to fit
            // while keeping its proportions.
            if (getResources().getBoolean(R.bool.isPhone))
            	imageView.setLayoutParams(new Gallery.LayoutParams(267, 292));
            else
            	imageView.setLayoutParams(new Gallery.LayoutParams(223, 244));

            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            return imageView;
        }

}

}
