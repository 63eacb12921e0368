/*
 * Tracks one beacon's per-channel signal levels and turns them into a power figure and an angle
 * offset. addReading smooths each channel's dBm level over time and adds its linear power to a
 * running sum. Once as many readings as channels have arrived the signal is complete: averagePower
 * turns the sum into a mean in dBm, and estimate finds the strongest channel, matches its level
 * gap to a neighbour against the seven-column relative-level table, and interpolates an offset in
 * degrees. The table's peak rows and per-row channel weights are static, built by the first
 * constructor call and shared by all instances.
 */
package com.fenrovia.engine;

import java.text.DecimalFormat;

class ApSignal {
    String name = new String();
    /**
     * Running sum of linear power from addReading until averagePower overwrites it with a mean in
     * dBm.
     */
    double power;
    boolean complete = false;
	ApBeacon info;
	/**
	 * Smoothed level in dBm per channel, -100 until a channel's first reading.
	 */
	double[] levels;
    private long[] timestamps;
    byte readingCount;
    double theta;
    double phi;
    /**
     * Angle in degrees set by estimate, or NaN when estimate runs on an incomplete signal.
     */
    double offset;
    double accuracy = 0;
    boolean fresh = true;
    boolean locked = false;
    boolean active = false;
	static boolean enabled = false;
    
	double spareO;
	double spareP;
	double spareQ;
	double spareR;
	
	// associated class variables
	static int[] counts = new int[4];
	static int[] zeroIndex = new int[7]; // row index of the 0.0 (peak) entry for each column in pathLossTable
	static boolean tablesReady = false; // has the path loss table been set up yet?
	
	/**
	 * 41 rows by 7 columns of relative levels in dB; estimate maps row r to r * 3 - 60 degrees.
	 * Each column has exactly one 0.0 entry, at rows 6, 11, 15, 19, 23, 29 and 33 for columns 0 to
	 * 6.
	 */
	final static double[][] pathLossTable = {		
		{-2.880376544, -10.3886507, -15.22088029, -20.30708564, -21.45859512, -18.58081562, -13.69454574},
		{-2.130754207, -8.941970021, -15.52147921, -19.15329748, -21.54123424, -18.51524881, -14.94109379},
		{-1.495070324, -7.563470308, -16.4543678, -18.44692602, -22.07354013, -18.69404038, -16.85706893},
		{-0.936430506, -6.32547211, -18.93890915, -17.77718041, -21.57748386, -18.84800121, -19.75583687},
		{-0.466630233, -5.064240865, -22.44038045, -17.59175116, -18.61844175, -18.63931636, -23.84561162},
		{-0.15515676, -3.915531561, -20.41936448, -17.94678575, -16.04793711, -18.50319171, -23.0276764},
		{0.0, -2.880489586, -16.60433695, -18.61533592, -13.78607121, -18.46034242, -20.82536996},
		{-0.064486306, -1.928116884, -12.56852166, -19.02692175, -12.1492033, -18.47653503, -17.92814049},
		{-0.3820536, -1.157862664, -9.315263771, -17.5430745, -10.80033723, -18.41642709, -15.5781263},
		{-1.102542709, -0.557514111, -6.686915781, -14.63852513, -10.0217022, -18.28978414, -14.04225322},
		{-2.288543151, -0.204609544, -4.649579731, -11.71198731, -9.627560335, -18.5070378, -13.27965452},
		{-4.00920413, 0.0, -2.966685562, -9.000051114, -9.959588704, -18.93352945, -13.27862576},
		{-6.595763705, -0.028310982, -1.697361757, -6.693318389, -10.95781613, -19.61291174, -14.34319653},
		{-10.53889273, -0.264574354, -0.785601686, -4.773662151, -13.28713683, -20.57592921, -16.7709553},
		{-17.04312083, -0.764808864, -0.216587337, -3.237994829, -18.2396622, -22.54638552, -22.4047857},
		{-22.22022133, -1.504768749, 0.0, -1.969546617, -23.80205491, -25.20402924, -20.97181294},
		{-14.67802683, -2.561299712, -0.152098667, -1.067236922, -15.31159073, -28.63806359, -16.21955506},
		{-11.19828397, -3.971895317, -0.735040351, -0.447800342, -9.708383026, -25.79419975, -12.36187627},
		{-9.67282711, -5.80560064, -1.772712562, -0.088323068, -6.258887652, -19.53219193, -9.726444213},
		{-9.382092464, -8.004821998, -3.303552084, 0.0, -3.912021459, -15.11050565, -8.239823114},
		{-10.37406768, -10.6542236, -5.499085578, -0.133403488, -2.242195807, -11.50144297, -7.663895897},
		{-12.57231195, -13.66673136, -8.587511556, -0.471323068, -1.061255903, -8.723957612, -8.008382218},
		{-17.26692221, -16.90409763, -13.39176576, -1.051182334, -0.345681115, -6.372664443, -9.386136065},
		{-24.09968962, -19.93729742, -21.16658488, -1.853426964, 0.0, -4.461533342, -12.5435017},
		{-18.02955905, -21.64323496, -21.66140729, -2.920778656, -0.003637021, -2.977639869, -19.66363417},
		{-12.95294214, -21.82522176, -16.23505376, -4.1892049, -0.360901427, -1.837833506, -17.62285726},
		{-10.23025414, -21.34727341, -13.9012353, -5.736739898, -1.065529877, -1.002083144, -10.68277734},
		{-8.726104929, -20.44816233, -13.01304335, -7.477141726, -2.100439035, -0.439185546, -6.557913513},
		{-8.180031357, -19.36936488, -13.32540811, -9.448274817, -3.460797997, -0.134927624, -3.940389176},
		{-8.401797603, -18.72868233, -14.37296288, -11.52810282, -5.221652895, 0.0, -2.213030378},
		{-9.27473975, -18.15506601, -16.40667678, -13.70046761, -7.299349274, -0.069582681, -1.096228214},
		{-10.83989025, -18.27538042, -19.33235186, -15.66267787, -9.995988409, -0.329471383, -0.405211546},
		{-13.21397584, -18.40937826, -22.50023315, -17.64357521, -13.15642041, -0.751605682, -0.067143584},
		{-16.08565881, -19.2666751, -25.07235418, -19.03285778, -17.48517759, -1.371661617, 0.0},
		{-16.94469993, -20.47915094, -23.08238384, -20.53036779, -23.33951421, -2.083233838, -0.178027294},
		{-15.50947532, -22.00212326, -19.56547758, -21.91150389, -25.59416777, -2.964908209, -0.588743288},
		{-13.18870651, -23.82630033, -17.34858855, -22.57584495, -21.86272001, -3.964187043, -1.117288228},
		{-11.08886077, -24.93670645, -15.98449067, -23.48733076, -19.37125924, -5.089097341, -1.810260171},
		{-9.387007082, -24.36279738, -15.22221481, -24.59505455, -17.98221216, -6.37162484, -2.611594906},
		{-8.215550565, -22.62103401, -14.81604177, -25.15239716, -17.17432852, -7.730041116, -3.61402908},
		{-7.46670587, -20.40546122, -14.80867698, -26.31375858, -16.81751761, -9.259667346, -4.672135387}};
	
	/**
	 * One weight per table row, filled by computeWeights and compared with the measured power
	 * share in estimate.
	 */
	private static double[] channelWeights = new double[41]; 
	
	// for each table row, the share of the total linear power carried by the peak channel and its neighbours
	void computeWeights() {
		double sum = 0;
		int topIndex = 0;
		double maxValue = -Double.MAX_VALUE;
		
		// build array of weights
		for (int i = 0; i < pathLossTable.length; i++) {
			
			// find the channel closest to peak
			topIndex = 0;
			maxValue = -Double.MAX_VALUE;
			sum = 0.0;
			
			// Because of >=, a tie keeps the later column as the peak.
			for (int j = 0; j < 7; j++) {
				
				// dB to linear conversion, so -3 dB adds about 0.5 and 0.0 adds 1; e.g. row 6
				// peaks at column 0, giving the numerator 1 + 10^(-0.288), about 1.515.
				sum += Math.pow(10.0, pathLossTable[i][j] / 10.0); // sum of linear powers	
				
				if (pathLossTable[i][j] >= maxValue) {
					topIndex = j;
					maxValue = pathLossTable[i][j];
				}
			}
			
			// values at edge of channel range need special treatment
			if (topIndex == 0)
				channelWeights[i] = (Math.pow( 10.0, pathLossTable[i][topIndex] / 10.0) + Math.pow( 10.0, pathLossTable[i][topIndex + 1] / 10.0)) / sum;
			else if (topIndex == 6)
				channelWeights[i] = (Math.pow( 10.0, pathLossTable[i][topIndex] / 10.0) + Math.pow( 10.0, pathLossTable[i][topIndex - 1] / 10.0)) / sum;
			else
				channelWeights[i] = (Math.pow( 10.0, pathLossTable[i][topIndex-1] / 10.0) + Math.pow( 10.0, pathLossTable[i][topIndex] / 10.0) + Math.pow( 10.0, pathLossTable[i][topIndex + 1] / 10.0)) / sum;
		}
	}
    
	String getMac() { return info.mac; }
	
	ApSignal(ApBeacon beacon) {
		
		// build lookup table for location estimate
		if (tablesReady == false) {
			// Static tables are filled on the first construction only; the flag makes every later
			// instance reuse them.
			buildPeakIndex();
			tablesReady = true;
			computeWeights();
		}
		
		info = beacon;
		// Arrays are sized by the beacon's channel count, so a single-channel beacon holds one
		// level.
		levels = new double[info.channels];
		timestamps = new long[info.channels];
		
		// procedure to reset signal information
		for (int i = 0; i < info.channels; i++) {
			// -100 dBm marks a channel that has no reading yet.
			levels[i] = -100;
			// A zero timestamp makes the first reading replace the -100 placeholder.
			timestamps[i] = 0;
		}
		readingCount = 0;
	}

	/**
	 * Clears the counters and flags but keeps levels and timestamps, so smoothing after a reset
	 * still blends with the earlier levels.
	 */
	void reset() {
	    readingCount = 0;
	    power = 0;
	    accuracy = 0;
	    fresh = false;
	    locked = false;
	    complete = false;
	}
	
	// find the row in table where the peak stays on the column
	void buildPeakIndex() {
		// Records, for each column, the row holding its 0.0 peak, giving zeroIndex = {6, 11, 15,
		// 19, 23, 29, 33}.
		for (int j = 0; j < 7; j++) {
			for (int i = 0; i < pathLossTable.length; i++)
				if (pathLossTable[i][j] == 0.0)
					zeroIndex[j] = i;
		}
	}
	    
	// show reading in dBm, get input in dBm
	static String formatDbm(int dBm) {
		String dbmString = new String();
		
		// Zero is shown as a placeholder instead of a number; e.g. -67 gives "-67 dBm".
		if (dBm == 0)
			dbmString = "-XX dBm";
		else dbmString = Integer.toString(dBm) + " dBm";
		
		return dbmString;
	}
	
	static String formatDbmDecimal(double dBm) {
		String tempString = new String();
		// One optional decimal, so -67.84 prints as "-67.8" and -70.0 as "-70".
		DecimalFormat decFormat = new DecimalFormat("#.#");
		
		if (dBm == 0)
			tempString = "-XX.X dBm";
		else tempString = decFormat.format(dBm) + " dBm";
		
		return tempString;
	}
	
	@Override
	public String toString() {
	    String tempString = new String();
	    // Pads channel numbers to two digits, E01 to E07.
	    DecimalFormat decFormat = new DecimalFormat("00");
	
	    tempString = "MAC: " + info.mac + "\n";
	    tempString += "Power: " + formatDbmDecimal(power) + "\n";
	    
	    for (int j = 0; j < info.channels; j++)
	    	tempString += "E" + decFormat.format(j + 1) + ": " + formatDbmDecimal(levels[j]) + "\n";
	    
	    tempString += "Theta: " + Double.toString(theta) + " deg\n";
	    tempString += "Phi: " + Double.toString(phi) + " deg\n";
	    
	    return(tempString);
	}

	/**
	 * Same fields as toString, tab-separated with a trailing tab.
	 */
	String toRow() {
	    String tempString = new String();
	
	    tempString = info.mac + "\t";
	    tempString += formatDbmDecimal(power) + "\t";
	    
	    for (int j = 0; j < info.channels; j++)
	    	tempString += formatDbmDecimal(levels[j]) + "\t";
	    
	    tempString += Double.toString(theta) + "\t"; // theta
	    tempString += Double.toString(phi) + "\t"; // phi
	    
	    return tempString;
	}
	
	boolean addReading(double reading, String channelNumber) {
	    // Only one- or two-character channel strings are accepted, so channels run from 1 to 99.
	    if (channelNumber.length() > 2)
	        return false;
	    
	    int channelIndex = 0;
	    
	    // Converts the 1-based channel number to an array index; text that is not a number rejects
	    // the reading.
	    try { channelIndex = Integer.valueOf(channelNumber) - 1; } catch (NumberFormatException nfe) {
	        return false;
	    }
	    
	    if (channelIndex >= 0 && channelIndex < info.channels) {  // valid data point were obtained
	        long nowTime = System.currentTimeMillis();	
            // The new reading's weight grows with the milliseconds since this channel's last
            // reading and is capped at 1 after 2 s; e.g. 500 ms later k = 0.25, giving 0.75 * old
            // + 0.25 * new.
            double k = (nowTime - timestamps[channelIndex]) / 2000.0;
            
            if (k > 1)
            	k = 1;
            
	        levels[channelIndex] = (1 - k) * levels[channelIndex] + k * reading;
	        timestamps[channelIndex] = nowTime;
	        // Adds the smoothed level's linear power, so -30 dBm adds 0.001.
	        power += Math.pow(10.0, levels[channelIndex] / 10.0);
	        // Each accepted reading counts, including repeats on the same channel, so complete is
	        // set once the count reaches the channel count.
	        readingCount++;
	        
	        if (readingCount == info.channels) {
	            complete = true;
	        }
	    } else return false;
	    
	    return true;
	}
	
	void averagePower() {

		// With no readings, power is set to 0, which the formatters print as "-XX.X dBm".
		if (readingCount == 0) {
			power = 0.0;
		} else power = Math.floor(10.0 * 10.0 * Math.log10(power / readingCount)) / 10.0;
	}
	
	double estimate() {
        int i = 0;
        double peakLevel = levels[0];
        int maxIndex = 0, nextIndex = 0;
        int row = 0;
        // Channel 0's linear power seeds the total; the loop below adds the others.
        double totalPower = Math.pow(10.0, levels[0] / 10.0);
        double compare = 0.0;

        // An incomplete signal gives no angle: offset stays NaN and 0 is returned.
        if (complete == false) {
           offset = Double.NaN;
           return 0;
        }

        // Every channel's level is scanned. Strict > keeps the first of equal peaks.
        for (i = 0; i < info.channels - 1; i++) {
            totalPower += Math.pow(10.0, levels[i+1] / 10.0);

            if (levels[i+1] > peakLevel) {
                peakLevel = levels[i+1];
                maxIndex = i+1;
            }
        }

       // Each branch below searches rows for the one whose gap between the peak column and
       // nextIndex column best fits compare, the measured peak-minus-neighbour level in dB.
       double[][] dataTable =  pathLossTable;

       // search for power difference in path loss table and match with front boundary element
       if (maxIndex == 0) {
            // At the first channel only the right neighbour exists.
            nextIndex = maxIndex+1;
            compare = peakLevel - levels[nextIndex];
            row = 0;

            // Scans from row 0 up to the neighbour's peak row and moves row to i+1 whenever that
            // row fits compare at least as well as row i, so ties advance.
            for (i = 0; i < zeroIndex[nextIndex]; i++) {
                if (Math.abs(dataTable[i+1][maxIndex] - dataTable[i+1][nextIndex] - compare) <= Math.abs(dataTable[i][maxIndex] - dataTable[i][nextIndex] - compare))
                    row = i+1;
            }

            // Compares the measured share of total power in the peak and its neighbour with the
            // row's weight: equal gives 100, a share of 0.6 against a weight of 0.75 gives 80, and
            // a share over twice the weight gives less than 0.
            accuracy = 100 * (1 - Math.abs((Math.pow(10.0, levels[maxIndex] / 10.0) + Math.pow(10.0, levels[maxIndex+1] / 10.0)) / totalPower - channelWeights[row]) / channelWeights[row]);
        }

        // back boundary
        else if (maxIndex == 6) {
            // At the last channel only the left neighbour exists; the search runs from its peak
            // row to the second-to-last row.
            nextIndex = maxIndex - 1;
            compare = peakLevel - levels[nextIndex];
            row = zeroIndex[maxIndex];

            for (i = zeroIndex[nextIndex]; i < dataTable.length - 1; i++) {
                if (Math.abs(dataTable[i+1][maxIndex] - dataTable[i+1][nextIndex] - compare) <= Math.abs(dataTable[i][maxIndex] - dataTable[i][nextIndex] - compare))
                    row = i+1;
            }

            accuracy = 100 * (1 - Math.abs((Math.pow(10.0, levels[maxIndex-1] / 10.0) + Math.pow(10.0, levels[maxIndex] / 10.0)) / totalPower - channelWeights[row]) / channelWeights[row]);
        }

        // some part in the middle
        else {
            // search for power difference in path loss table between 0 and peak index
            if (levels[maxIndex+1] >= levels[maxIndex-1]) {
                // The right neighbour is at least as strong, so the angle lies between the peak
                // rows of this channel and the next.
                nextIndex = maxIndex + 1;
                compare = peakLevel - levels[nextIndex];
                row = zeroIndex[maxIndex];

                // Rows between the two peak rows, moving forward while the fit gets no worse.
                for (i = zeroIndex[maxIndex]; i < zeroIndex[nextIndex]; i++) {
                    if (Math.abs(dataTable[i+1][maxIndex] - dataTable[i+1][nextIndex] - compare) <= Math.abs(dataTable[i][maxIndex] - dataTable[i][nextIndex] - compare))
                        row = i+1;
                }

                // Three channels count here because the peak has neighbours on both sides.
                accuracy = 100 *  (1 - Math.abs((Math.pow(10.0, levels[maxIndex-1] / 10.0) + Math.pow(10.0, levels[maxIndex] / 10.0) + Math.pow(10.0, levels[maxIndex+1] / 10.0)) / totalPower - channelWeights[row]) / channelWeights[row]);
            }

            // search for power difference in path loss between peak index and last index
            else if (levels[maxIndex-1] >= levels[maxIndex+1]) {
                // The left neighbour is stronger, so the angle lies between that neighbour's peak
                // row and this channel's.
                nextIndex = maxIndex - 1;
                compare = peakLevel - levels[nextIndex];
                row = zeroIndex[maxIndex-1];

                // Same local search as above, over rows from the left neighbour's peak to this
                // channel's peak.
                for (i = zeroIndex[nextIndex]; i < zeroIndex[maxIndex]; i++) {
                    if (Math.abs(dataTable[i+1][maxIndex] - dataTable[i+1][nextIndex] - compare) <= Math.abs(dataTable[i][maxIndex] - dataTable[i][nextIndex] - compare))
                        row = i+1;
                }

                accuracy = 100 *  (1 - Math.abs((Math.pow(10.0, levels[maxIndex-1] / 10.0) + Math.pow(10.0, levels[maxIndex] / 10.0) + Math.pow(10.0, levels[maxIndex+1] / 10.0)) / totalPower - channelWeights[row]) / channelWeights[row]);
            }
        }

        // refine estimate - solve for where compare intersects path loss table using line equation
        if (row != 0 && row != pathLossTable.length - 1) {
        	
        	// compare lies between this row and the next one
        	if ((compare - (dataTable[row][maxIndex] - dataTable[row][nextIndex])) * (compare - (dataTable[row+1][maxIndex] - dataTable[row+1][nextIndex])) <= 0) {
        		// Only rows 1 to 39 get here, so row-1 and row+1 both exist; this adds the
        		// fraction of the 3-degree step where compare falls between the two rows' gaps,
        		// e.g. gaps 2 and 4 with compare 3 give row * 3 + 1.5.
        		offset = row * 3 + (3 / (dataTable[row+1][maxIndex] - dataTable[row+1][nextIndex] - (dataTable[row][maxIndex] - dataTable[row][nextIndex])) * (compare - (dataTable[row][maxIndex] - dataTable[row][nextIndex])));
        		// Truncates rather than rounds.
        		offset = (int)(1000 * offset) / 1000.0; // 3 decimals
        	}
        	// look in other direction
        	else if ((compare - (dataTable[row][maxIndex] - dataTable[row][nextIndex])) * (compare - (dataTable[row-1][maxIndex] - dataTable[row-1][nextIndex])) <= 0) {
        		// Steps back from row toward row-1 by the same linear share when compare lies on
        		// that side.
        		offset = row * 3 - (3 / (dataTable[row][maxIndex] - dataTable[row][nextIndex] - (dataTable[row - 1][maxIndex] - dataTable[row - 1][nextIndex])) * ((dataTable[row][maxIndex] - dataTable[row][nextIndex]) - compare));
        		offset = (int)(1000 * offset) / 1000.0; // 3 decimals
        	}
            else offset = (int)(1000 * (row * 3)) / 1000.0;
        }
        else offset = (int)(1000 * (row * 3)) / 1000.0;

        // Row 0 gives -60, row 40 gives +60 and row 19, column 3's peak, gives -3.
        offset = offset - 60; // table rows start at 60 deg
        complete = true;

        // The angle is left in offset; the return value is accuracy truncated to two decimals,
        // e.g. 87.6543 gives 87.65.
        return (int)(accuracy * 100) / 100.0;
	}
}
