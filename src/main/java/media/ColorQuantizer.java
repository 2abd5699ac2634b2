/*
 * Reduces a buffer of 3-byte pixels to a 256-entry palette by training 256 color neurons, then
 * answers nearest-palette lookups. buildColorMap runs the steps in the order they need. learn
 * pulls neurons toward sampled pixels at 16x precision. unbiasNetwork drops that precision and
 * records each neuron's slot. sortNetwork orders neurons by component 1 and fills netIndex, and
 * colorMap emits the palette in recorded-slot order. findClosest relies on the sorted network and
 * netIndex, so it only gives meaningful results after buildColorMap.
 */
package media;

class ColorQuantizer {
	protected int alphaFactor;
	protected byte[] pixelBytes;
	protected int pixelLength;
	protected int sampleFactor;
	protected int[][] network;
	/**
	 * Maps each component-1 value 0..255 to the sorted position where findClosest starts
	 * searching; sortNetwork fills it.
	 */
	protected int[] netIndex = new int[256];
	protected int[] bias = new int[256];
	protected int[] freq = new int[256];
	/**
	 * Neighbor weights for distances 1..rad-1; rad starts at 2048>>6 = 32 and only shrinks, so 32
	 * slots cover every index used.
	 */
	protected int[] radPower = new int[32];

	public ColorQuantizer(byte[] thePic, int len, int sample) {
		int i;
		int[] p;

		pixelBytes = thePic;
		pixelLength = len;
		sampleFactor = sample;

		network = new int[256][];
		for (i = 0; i < 256; i++) {
			network[i] = new int[4];
			p = network[i];
			// Seeds neurons along the gray diagonal in the 0..4080 scale that learn uses for pixel
			// bytes: i=128 gives (128<<12)/256 = 2048, and i=255 gives 4080.
			p[0] = p[1] = p[2] = (i << 12) / 256;
			freq[i] = 256;
			bias[i] = 0;
		}
	}

	/**
	 * Pulls neurons up to rad-1 slots on each side of i toward the pixel, clipped to 0..255, by
	 * radPower[m]/262144 for distance m, so nearer neighbors move more; with alpha 1024 and rad
	 * 32, m=1 gives 1024*255, about 99.6 percent of the gap.
	 */
	protected void alterNeighbors(int rad, int i, int b, int g, int r) {
		int lo = i - rad;
		if (lo < -1) {
			lo = -1;
		}
		int hi = i + rad;
		if (hi > 256) {
			hi = 256;
		}

		int j = i + 1;
		int k = i - 1;
		int m = 1;
		int[] p;
		int a;
		// j walks up and k walks down in step, so both neighbors at distance m share one weight.
		while ((j < hi) || (k > lo)) {
			a = radPower[m++];
			if (j < hi) {
				p = network[j++];
				try {
					p[0] -= (a * (p[0] - b)) / 262144;
					p[1] -= (a * (p[1] - g)) / 262144;
					p[2] -= (a * (p[2] - r)) / 262144;
				} catch (Exception e) {
				}
			}
			if (k > lo) {
				p = network[k--];
				try {
					p[0] -= (a * (p[0] - b)) / 262144;
					p[1] -= (a * (p[1] - g)) / 262144;
					p[2] -= (a * (p[2] - r)) / 262144;
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Moves the winner by alpha/1024 of its gap; at the starting alpha of 1024 it lands exactly on
	 * the pixel.
	 */
	protected void alterSingle(int alpha, int i, int b, int g, int r) {
		int[] n = network[i];
		n[0] -= (alpha * (n[0] - b)) / 1024;
		n[1] -= (alpha * (n[1] - g)) / 1024;
		n[2] -= (alpha * (n[2] - r)) / 1024;
	}

	/**
	 * Emits three bytes per entry in the input byte order; index inverts p[3], so entry order is
	 * each neuron's pre-sort slot, the value findClosest returns.
	 */
	public byte[] colorMap() {
		byte[] map = new byte[3 * 256];
		int[] index = new int[256];
		for (int i = 0; i < 256; i++) {
			index[network[i][3]] = i;
		}
		int k = 0;
		for (int i = 0; i < 256; i++) {
			int j = index[i];
			map[k++] = (byte) (network[j][0]);
			map[k++] = (byte) (network[j][1]);
			map[k++] = (byte) (network[j][2]);
		}
		return map;
	}

	/**
	 * Finds by Manhattan distance both the nearest neuron and the one nearest after subtracting
	 * bias>>12, and returns the latter. Every neuron loses freq>>10, which is added to its bias
	 * times 1024; the plain nearest gains 64 freq and loses 65536 bias, so repeat winners fall
	 * behind.
	 */
	protected int contest(int b, int g, int r) {
		int biasDist, dist, alphaDist, betaFreq;
		int bestPos = -1, bestBiasPos = -1, i;
		int bestDist = Integer.MAX_VALUE;
		int bestBiasDist = bestDist;
		int[] p;

		for (i = 0; i < 256; i++) {
			p = network[i];
			dist = p[0] - b;
			if (dist < 0) {
				dist = -dist;
			}
			alphaDist = p[1] - g;
			if (alphaDist < 0) {
				alphaDist = -alphaDist;
			}
			dist += alphaDist;
			betaFreq = p[2] - r;
			if (betaFreq < 0) {
				betaFreq = -betaFreq;
			}
			dist += betaFreq;
			if (dist < bestDist) {
				bestDist = dist;
				bestPos = i;
			}
			biasDist = dist - ((bias[i]) >> 12);
			if (biasDist < bestBiasDist) {
				bestBiasDist = biasDist;
				bestBiasPos = i;
			}
			betaFreq = (freq[i] >> 10);
			freq[i] -= betaFreq;
			bias[i] += (betaFreq << 10);
		}
		freq[bestPos] += 64;
		bias[bestPos] -= 65536;
		return (bestBiasPos);
	}

	/**
	 * Selection sort on component 1, swapping all four fields so p[3] travels with its colors.
	 */
	public void sortNetwork() {
		int i = 0, j = 0, smallpos = 0, smallval = 0;
		int[] p;
		int[] q;
		int previouscol = 0, startpos = 0;

		while (i < 256) {
			p = network[i];
			smallpos = i;
			smallval = p[1]; // index on g
			// find smallest in i..255
			j = i + 1;
			while (j < 256) {
				q = network[j];
				if (q[1] < smallval) {
					smallpos = j;
					smallval = q[1]; // index on g
				}
				j++;
			}
			q = network[smallpos];
			// swap p (i) and q (smallpos) entries
			if (i != smallpos) {
				j = q[0];
				q[0] = p[0];
				p[0] = j;
				j = q[1];
				q[1] = p[1];
				p[1] = j;
				j = q[2];
				q[2] = p[2];
				p[2] = j;
				j = q[3];
				q[3] = p[3];
				p[3] = j;
			}
			// smallval entry is now in position i
			if (smallval != previouscol) {
				netIndex[previouscol] = (startpos + i) >> 1;
				for (j = previouscol + 1; j < smallval; j++) {
					netIndex[j] = i;
				}
				previouscol = smallval;
				startpos = i;
			}
			i++;
		}
		// The last run ends at 255, and every larger value maps to the final slot.
		netIndex[previouscol] = (startpos + 255) >> 1;
		for (j = previouscol + 1; j < 256; j++) {
			netIndex[j] = 255;
		}
	}

	/**
	 * Trains on pixelLength/(3*sampleFactor) samples and shrinks alpha and radius every 1/100 of
	 * them. Example: 300000 bytes with sample 10 give 10000 samples, delta 100 and alphaFactor 33.
	 */
	public void learn() {
		int i, j, b, g, r;
		int radius, rad, alpha, step, delta, samplepixels;
		byte[] p;
		int pix, lim;

		if (pixelLength < 1509) {
			sampleFactor = 1;
		}
		alphaFactor = 30 + ((sampleFactor - 1) / 3);
		p = pixelBytes;
		pix = 0;
		lim = pixelLength;
		samplepixels = pixelLength / (3 * sampleFactor);
		delta = samplepixels / 100;
		alpha = 1024;
		radius = 2048;

		rad = radius >> 6;
		if (rad <= 1) {
			rad = 0;
		}
		for (i = 0; i < rad; i++) {
			radPower[i] = alpha * (((rad * rad - i * i) * 256) / (rad * rad));
		}

		// Small inputs step through every pixel. Larger ones stride 3 times 499, 491, 487 or 503,
		// taking the first of the first three that does not divide pixelLength.
		if (pixelLength < 1509) {
			step = 3;
		} else if ((pixelLength % 499) != 0) {
			step = 3 * 499;
		} else {
			if ((pixelLength % 491) != 0) {
				step = 3 * 491;
			} else {
				if ((pixelLength % 487) != 0) {
					step = 3 * 487;
				} else {
					step = 3 * 503;
				}
			}
		}

		i = 0;
		while (i < samplepixels) {
			// Shifting by 4 puts bytes on the network's 0..4080 scale.
			b = (p[pix] & 0xff) << 4;
			g = (p[pix + 1] & 0xff) << 4;
			r = (p[pix + 2] & 0xff) << 4;
			j = contest(b, g, r);

			alterSingle(alpha, j, b, g, r);
			if (rad != 0) {
				alterNeighbors(rad, j, b, g, r); // alter neighbours
			}

			pix += step;
			if (pix >= lim) {
				// Subtracting pixelLength keeps the stride offset, so later passes hit different
				// pixels.
				pix -= pixelLength;
			}

			i++;
			// Under 100 samples delta would be 0 and i % delta would throw, so decay happens every
			// sample instead.
			if (delta == 0) {
				delta = 1;
			}
			if (i % delta == 0) {
				// Example decay step: radius 2048 becomes 1980, giving rad 30. Once rad is 1 or
				// less, neighbors stop changing.
				alpha -= alpha / alphaFactor;
				radius -= radius / 30;
				rad = radius >> 6;
				if (rad <= 1) {
					rad = 0;
				}
				for (j = 0; j < rad; j++) {
					radPower[j] = alpha * (((rad * rad - j * j) * 256) / (rad * rad));
				}
			}
		}
	}

	/**
	 * Expects 0..255 components and a sorted network. It walks up from netIndex[g] with i and down
	 * with bestq. Because neurons are ordered by component 1, a direction stops once that gap
	 * alone reaches bestDist (initially 1000). It returns p[3], the colorMap index.
	 */
	public int findClosest(int b, int g, int r) {
		int i, bestPos = -1;
		int bestDist = 1000;
		int n, dist, bestq;
		int[] p;

		i = netIndex[g]; // start at netIndex[g] and work outwards
		bestq = i - 1;

		while ((i < 256) || (bestq >= 0)) {
			// search i first and then bestq
			if (i < 256) {
				p = network[i];
				n = p[1] - g; // compute distance
				if (n >= bestDist) {
					i = 256;
				} else { // index is sorted
					i++;
					if (n < 0)
						n = -n;
					dist = p[0] - b;
					if (dist < 0) {
						dist = -dist;
					}
					dist += n;
					if (dist < bestDist) {
						// The third component is added only when the partial sum already beats the
						// best.
						dist += (p[2] - r) < 0 ? (r - p[2]) : (p[2] - r);
						if (dist < bestDist) {
							bestDist = dist;
							bestPos = p[3];
						}
					}
				}
			}
			if (bestq >= 0) {
				p = network[bestq];
				n = g - p[1]; // compute distance
				if (n >= bestDist) {
					bestq = -1;
				} else {
					bestq--; // index is sorted
					if (n < 0)
						n = -n;
					dist = p[0] - b;
					if (dist < 0)
						dist = -dist;
					dist += n;
					if (dist < bestDist) {
						dist += (p[2] - r) < 0 ? (r - p[2]) : (p[2] - r);
						if (dist < bestDist) {
							bestDist = dist;
							bestPos = p[3];
						}
					}
				}
			}
		}
		return bestPos;
	}

	// Trains the network and returns the resulting color map
	public byte[] buildColorMap() {
		// Learn
		learn();

		// Must precede sortNetwork, which together with findClosest needs 0..255 values and the
		// slot recorded in p[3].
		unbiasNetwork();

		sortNetwork();
		return colorMap();
	}

	/**
	 * Shifting by 4 rounds down, for example 4080 becomes 255.
	 */
	public void unbiasNetwork() {
		int[] p;
		for (int i = 0; i < 256; i++) {
			p = network[i];
			p[0] >>= 4;
			p[1] >>= 4;
			p[2] >>= 4;
			p[3] = i; // record original position
		}
	}
}
