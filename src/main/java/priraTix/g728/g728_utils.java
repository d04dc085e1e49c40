/*
 * Checks caller-supplied array bounds, does small array chores (fill, zero, shift, copy, window),
 * and runs the fixed-size numeric kernels of a linear-prediction pipeline: all-pole and all-zero
 * filters that each process exactly five samples per call, correlation accumulators, and the
 * Levinson-Durbin recursion. Filter and correlation methods keep no fields; their history lives in
 * caller-owned state and accumulator arrays that they read, update and write back. Levdur_50 must
 * follow Levdur_10 and take its order-10 coefficients in lpc and its returned error. The
 * correlation methods read back from the block start, so callers need history in front of the
 * offset.
 */
package priraTix.g728;

final class g728_utils implements g728_constants {
   /**
    * Requires at least five shorts from offset; throws code 2 for an offset outside 0..length and
    * code 1 when fewer than five remain.
    */
   static void validateData(short[] data, int offset) {
      // An offset equal to data.length passes this test and then fails the next one with code 1,
      // because zero shorts remain.
      if (offset < 0 || offset > data.length) {
         throw new G728Exception(2);
      } else if (data.length - offset < 5) {
         throw new G728Exception(1);
      }
   }

   static void validatePackedData(byte[] packed, int packedOffset, short[] samples, int sampleOffset) {
      // Samples are checked before packed bytes, so when both are bad the sample error is thrown.
      // The method needs 20 shorts from sampleOffset and five bytes from packedOffset.
      if (sampleOffset < 0 || sampleOffset > samples.length) {
         throw new G728Exception(2);
      } else if (samples.length - sampleOffset < 20) {
         throw new G728Exception(1);
      } else if (packedOffset < 0 || packedOffset > packed.length) {
         throw new G728Exception(2);
      } else if (packed.length - packedOffset < 5) {
         throw new G728Exception(1);
      }
   }

   /**
    * Fills every element with value; an empty array is left unchanged.
    */
   static void SetValue(double[] values, double value) {
      for(int i = 0; i < values.length; ++i) {
         values[i] = value;
      }

   }

   static void Clean(double[] values) {
      for(int i = 0; i < values.length; ++i) {
         values[i] = 0.0;
      }

   }

   /**
    * Moves count values down by shift places so that values[offset+i] takes
    * values[offset+i+shift]; for example offset 0, shift 5, count 3 copies elements 5..7 into
    * 0..2. With a positive shift each read is ahead of every write, so the in-place forward loop
    * never reads a slot it has already overwritten.
    */
   static void Left_shift(double[] values, int offset, int shift, int count) {
      for(int i = 0; i < count; ++i) {
         values[offset + i] = values[offset + i + shift];
      }
   }

   /**
    * Copies count values front to back; no bounds are checked beyond the array's own index checks.
    */
   static void Copy(double[] dest, int destOffset, double[] src, int srcOffset, int count) {
      for(int i = 0; i < count; ++i) {
         dest[destOffset + i] = src[srcOffset + i];
      }

   }

   /**
    * The windowed data goes to out; data is left as it was. window is always indexed from 0,
    * whatever dataOffset is.
    */
   static void Windowing(double[] out, int outOffset, double[] data, int dataOffset, double[] window, int count) {
      for(int i = 0; i < count; ++i) {
         out[outOffset + i] = data[dataOffset + i] * window[i];
      }

   }

   // Zero-input 50th-order all-pole recursion over five samples, summed ten taps at a time;
   // state holds the past outputs.
   static void IIR_50(double[] output, double[] coefs, double[] state) {
      // stageA and stageB hold the running partial sums for the five output samples as each
      // ten-tap band is folded in, swapping roles between bands.
      double[] stageA = new double[5];
      double[] stageB = new double[5];
      double c0 = coefs[40];
      double c1 = coefs[41];
      double c2 = coefs[42];
      double c3 = coefs[43];
      double c4 = coefs[44];
      double c5 = coefs[45];
      double c6 = coefs[46];
      double c7 = coefs[47];
      double c8 = coefs[48];
      double c9 = coefs[49];
      // state[j] is the output from j+1 samples ago, so state[40..49] are the oldest ten outputs,
      // used with coefs[40..49].
      double s0 = state[40];
      double s1 = state[41];
      double s2 = state[42];
      double s3 = state[43];
      double s4 = state[44];
      double s5 = state[45];
      double s6 = state[46];
      double s7 = state[47];
      double s8 = state[48];
      double s9 = state[49];

      double y;
      for(int i = 0; i < 5; ++i) {
         // As the band slides one sample, the value entering its newest slot is the one just below
         // the band, read from state[39-i]; the band for indices 40..49 runs first so these reads
         // see state[35..39] before the next band rewrites them.
         int older = 39 - i;
         // There is no input term: each output is only minus the weighted sum of past outputs, so
         // the five results are the filter's response to zero input.
         y = -c9 * s9 - c8 * s8 - c7 * s7 - c6 * s6 - c5 * s5 - c4 * s4 - c3 * s3 - c2 * s2 - c1 * s1 - c0 * s0;
         s9 = s8;
         s8 = s7;
         s7 = s6;
         s6 = s5;
         s5 = s4;
         s4 = s3;
         s3 = s2;
         s2 = s1;
         s1 = s0;
         s0 = state[older];
         stageA[i] = y;
      }

      // Writes back the band shifted by five samples, so state[40..49] now hold what were
      // state[35..44].
      state[40] = s0;
      state[41] = s1;
      state[42] = s2;
      state[43] = s3;
      state[44] = s4;
      state[45] = s5;
      state[46] = s6;
      state[47] = s7;
      state[48] = s8;
      state[49] = s9;
      c0 = coefs[30];
      c1 = coefs[31];
      c2 = coefs[32];
      c3 = coefs[33];
      c4 = coefs[34];
      c5 = coefs[35];
      c6 = coefs[36];
      c7 = coefs[37];
      c8 = coefs[38];
      c9 = coefs[39];
      s0 = state[30];
      s1 = state[31];
      s2 = state[32];
      s3 = state[33];
      s4 = state[34];
      s5 = state[35];
      s6 = state[36];
      s7 = state[37];
      s8 = state[38];
      s9 = state[39];

      // Adds taps 31..40 to the partial sums; every band reads values from below itself that lower
      // bands have not yet rewritten, which is why the bands go from the highest indices down.
      for(int i = 0; i < 5; ++i) {
         int older = 29 - i;
         y = stageA[i] - c9 * s9 - c8 * s8 - c7 * s7 - c6 * s6 - c5 * s5 - c4 * s4 - c3 * s3 - c2 * s2 - c1 * s1 - c0 * s0;
         s9 = s8;
         s8 = s7;
         s7 = s6;
         s6 = s5;
         s5 = s4;
         s4 = s3;
         s3 = s2;
         s2 = s1;
         s1 = s0;
         s0 = state[older];
         stageB[i] = y;
      }

      state[30] = s0;
      state[31] = s1;
      state[32] = s2;
      state[33] = s3;
      state[34] = s4;
      state[35] = s5;
      state[36] = s6;
      state[37] = s7;
      state[38] = s8;
      state[39] = s9;
      c0 = coefs[20];
      c1 = coefs[21];
      c2 = coefs[22];
      c3 = coefs[23];
      c4 = coefs[24];
      c5 = coefs[25];
      c6 = coefs[26];
      c7 = coefs[27];
      c8 = coefs[28];
      c9 = coefs[29];
      s0 = state[20];
      s1 = state[21];
      s2 = state[22];
      s3 = state[23];
      s4 = state[24];
      s5 = state[25];
      s6 = state[26];
      s7 = state[27];
      s8 = state[28];
      s9 = state[29];

      // Same step for taps 21..30; its result overwrites stageA, whose previous contents are no
      // longer needed.
      for(int i = 0; i < 5; ++i) {
         int older = 19 - i;
         y = stageB[i] - c9 * s9 - c8 * s8 - c7 * s7 - c6 * s6 - c5 * s5 - c4 * s4 - c3 * s3 - c2 * s2 - c1 * s1 - c0 * s0;
         s9 = s8;
         s8 = s7;
         s7 = s6;
         s6 = s5;
         s5 = s4;
         s4 = s3;
         s3 = s2;
         s2 = s1;
         s1 = s0;
         s0 = state[older];
         stageA[i] = y;
      }

      state[20] = s0;
      state[21] = s1;
      state[22] = s2;
      state[23] = s3;
      state[24] = s4;
      state[25] = s5;
      state[26] = s6;
      state[27] = s7;
      state[28] = s8;
      state[29] = s9;
      c0 = coefs[10];
      c1 = coefs[11];
      c2 = coefs[12];
      c3 = coefs[13];
      c4 = coefs[14];
      c5 = coefs[15];
      c6 = coefs[16];
      c7 = coefs[17];
      c8 = coefs[18];
      c9 = coefs[19];
      s0 = state[10];
      s1 = state[11];
      s2 = state[12];
      s3 = state[13];
      s4 = state[14];
      s5 = state[15];
      s6 = state[16];
      s7 = state[17];
      s8 = state[18];
      s9 = state[19];

      for(int i = 0; i < 5; ++i) {
         int older = 9 - i;
         y = stageA[i] - c9 * s9 - c8 * s8 - c7 * s7 - c6 * s6 - c5 * s5 - c4 * s4 - c3 * s3 - c2 * s2 - c1 * s1 - c0 * s0;
         s9 = s8;
         s8 = s7;
         s7 = s6;
         s6 = s5;
         s5 = s4;
         s4 = s3;
         s3 = s2;
         s2 = s1;
         s1 = s0;
         s0 = state[older];
         stageB[i] = y;
      }

      state[10] = s0;
      state[11] = s1;
      state[12] = s2;
      state[13] = s3;
      state[14] = s4;
      state[15] = s5;
      state[16] = s6;
      state[17] = s7;
      state[18] = s8;
      state[19] = s9;
      c0 = coefs[0];
      c1 = coefs[1];
      c2 = coefs[2];
      c3 = coefs[3];
      c4 = coefs[4];
      c5 = coefs[5];
      c6 = coefs[6];
      c7 = coefs[7];
      c8 = coefs[8];
      c9 = coefs[9];
      s0 = state[0];
      s1 = state[1];
      s2 = state[2];
      s3 = state[3];
      s4 = state[4];
      s5 = state[5];
      s6 = state[6];
      s7 = state[7];
      s8 = state[8];
      s9 = state[9];

      // The lowest band is the only one where new outputs enter the history: with five samples and
      // 50 taps, no other band ever needs a value produced in this call.
      for(int i = 0; i < 5; ++i) {
         y = stageB[i] - c9 * s9 - c8 * s8 - c7 * s7 - c6 * s6 - c5 * s5 - c4 * s4 - c3 * s3 - c2 * s2 - c1 * s1 - c0 * s0;
         s9 = s8;
         s8 = s7;
         s7 = s6;
         s6 = s5;
         s5 = s4;
         s4 = s3;
         s3 = s2;
         s2 = s1;
         s1 = s0;
         // The finished sample becomes the newest history value, so output i+1 already depends on
         // output i through c0.
         s0 = y;
         output[i] = y;
      }

      // After this write-back the whole 50-value history has moved forward by five samples and
      // holds the five new outputs at state[0..4], newest first.
      state[0] = s0;
      state[1] = s1;
      state[2] = s2;
      state[3] = s3;
      state[4] = s4;
      state[5] = s5;
      state[6] = s6;
      state[7] = s7;
      state[8] = s8;
      state[9] = s9;
   }

   // 10th-order all-pole filter over five samples; state holds the past outputs.
   static void IIR(double[] output, int outOffset, double[] input, int inOffset, double[] coefs, double[] state) {
      double s0 = state[0];
      double s1 = state[1];
      double s2 = state[2];
      double s3 = state[3];
      double s4 = state[4];
      double s5 = state[5];
      double s6 = state[6];
      double s7 = state[7];
      double s8 = state[8];
      double s9 = state[9];
      double c0 = coefs[0];
      double c1 = coefs[1];
      double c2 = coefs[2];
      double c3 = coefs[3];
      double c4 = coefs[4];
      double c5 = coefs[5];
      double c6 = coefs[6];
      double c7 = coefs[7];
      double c8 = coefs[8];
      double c9 = coefs[9];

      // Computes y = x - sum of coefs[j] times the output j+1 samples back; for example c0 = -0.5,
      // other coefficients and state zero, and input 1,0,0,0,0 give 1, 0.5, 0.25, 0.125, 0.0625.
      for(int i = 0; i < 5; ++i) {
         double x = input[inOffset + i];
         double y = x - c9 * s9 - c8 * s8 - c7 * s7 - c6 * s6 - c5 * s5 - c4 * s4 - c3 * s3 - c2 * s2 - c1 * s1 - c0 * s0;
         s9 = s8;
         s8 = s7;
         s7 = s6;
         s6 = s5;
         s5 = s4;
         s4 = s3;
         s3 = s2;
         s2 = s1;
         s1 = s0;
         // The output, not the input, is pushed into the history, which makes the filter
         // recursive.
         s0 = y;
         output[outOffset + i] = y;
      }

      // The last ten outputs are saved so the next call on the same state continues the same
      // signal without a break.
      state[0] = s0;
      state[1] = s1;
      state[2] = s2;
      state[3] = s3;
      state[4] = s4;
      state[5] = s5;
      state[6] = s6;
      state[7] = s7;
      state[8] = s8;
      state[9] = s9;
   }

   // 10th-order all-zero filter over five samples; state holds the past inputs.
   static void FIR(double[] output, int outOffset, double[] input, int inOffset, double[] coefs, double[] state) {
      double s0 = state[0];
      double s1 = state[1];
      double s2 = state[2];
      double s3 = state[3];
      double s4 = state[4];
      double s5 = state[5];
      double s6 = state[6];
      double s7 = state[7];
      double s8 = state[8];
      double s9 = state[9];
      double c0 = coefs[0];
      double c1 = coefs[1];
      double c2 = coefs[2];
      double c3 = coefs[3];
      double c4 = coefs[4];
      double c5 = coefs[5];
      double c6 = coefs[6];
      double c7 = coefs[7];
      double c8 = coefs[8];
      double c9 = coefs[9];

      // Computes y = x + sum of coefs[j] times the input j+1 samples back; for example c0 = 0.5,
      // other coefficients and state zero, and input 1,0,0,0,0 give 1, 0.5, 0, 0, 0.
      for(int i = 0; i < 5; ++i) {
         double x = input[inOffset + i];
         double y = x + c9 * s9 + c8 * s8 + c7 * s7 + c6 * s6 + c5 * s5 + c4 * s4 + c3 * s3 + c2 * s2 + c1 * s1 + c0 * s0;
         s9 = s8;
         s8 = s7;
         s7 = s6;
         s6 = s5;
         s5 = s4;
         s4 = s3;
         s3 = s2;
         s2 = s1;
         s1 = s0;
         // Unlike IIR, the history stores the raw input, so the filter has no feedback and
         // state[0..9] ends as the last ten inputs, newest first.
         s0 = x;
         output[outOffset + i] = y;
      }

      state[0] = s0;
      state[1] = s1;
      state[2] = s2;
      state[3] = s3;
      state[4] = s4;
      state[5] = s5;
      state[6] = s6;
      state[7] = s7;
      state[8] = s8;
      state[9] = s9;
   }

   // Adds the correlation of the block at lags lag+1 to lag+10 to acc.
   static void Corel_10(double[] acc, int accOffset, double[] signal, int sigOffset, int length, int lag) {
      // The ten sums are loaded from acc and stored back at the end, so repeated calls on
      // successive blocks keep adding into the same totals.
      double r0 = acc[accOffset];
      double r1 = acc[accOffset + 1];
      double r2 = acc[accOffset + 2];
      double r3 = acc[accOffset + 3];
      double r4 = acc[accOffset + 4];
      double r5 = acc[accOffset + 5];
      double r6 = acc[accOffset + 6];
      double r7 = acc[accOffset + 7];
      double r8 = acc[accOffset + 8];
      double r9 = acc[accOffset + 9];
      // Pairs each sample signal[i] with signal[i-lag-k] for acc[accOffset+k], k = 0..9, walking
      // the block from its last sample backwards.
      double p0 = signal[sigOffset + length - 1 - lag];
      double p1 = signal[sigOffset + length - 2 - lag];
      double p2 = signal[sigOffset + length - 3 - lag];
      double p3 = signal[sigOffset + length - 4 - lag];
      double p4 = signal[sigOffset + length - 5 - lag];
      double p5 = signal[sigOffset + length - 6 - lag];
      double p6 = signal[sigOffset + length - 7 - lag];
      double p7 = signal[sigOffset + length - 8 - lag];
      double p8 = signal[sigOffset + length - 9 - lag];

      for(int i = length; i > 0; --i) {
         double current = signal[sigOffset + i - 1];
         // On the final pass, i = 1, this reads signal[sigOffset-9-lag], so at least 9+lag values
         // must lie before sigOffset.
         double p9 = signal[sigOffset + i - 10 - lag];
         r0 += p0 * current;
         r1 += p1 * current;
         r2 += p2 * current;
         r3 += p3 * current;
         r4 += p4 * current;
         r5 += p5 * current;
         r6 += p6 * current;
         r7 += p7 * current;
         r8 += p8 * current;
         r9 += p9 * current;
         // Shifting the delayed values by one keeps their distance from the current sample fixed
         // while both move one sample earlier.
         p0 = p1;
         p1 = p2;
         p2 = p3;
         p3 = p4;
         p4 = p5;
         p5 = p6;
         p6 = p7;
         p7 = p8;
         p8 = p9;
      }

      acc[accOffset] = r0;
      acc[accOffset + 1] = r1;
      acc[accOffset + 2] = r2;
      acc[accOffset + 3] = r3;
      acc[accOffset + 4] = r4;
      acc[accOffset + 5] = r5;
      acc[accOffset + 6] = r6;
      acc[accOffset + 7] = r7;
      acc[accOffset + 8] = r8;
      acc[accOffset + 9] = r9;
   }

   // Adds the autocorrelation of the block at lags 0 to 10 to acc.
   static void Corel_11(double[] acc, int accOffset, double[] signal, int sigOffset, int length) {
      // acc[accOffset+k] gains the sum of signal[i]*signal[i-k] over the block for k = 0..10,
      // added to whatever acc already holds.
      double r0 = acc[accOffset];
      double r1 = acc[accOffset + 1];
      double r2 = acc[accOffset + 2];
      double r3 = acc[accOffset + 3];
      double r4 = acc[accOffset + 4];
      double r5 = acc[accOffset + 5];
      double r6 = acc[accOffset + 6];
      double r7 = acc[accOffset + 7];
      double r8 = acc[accOffset + 8];
      double r9 = acc[accOffset + 9];
      double r10 = acc[accOffset + 10];
      // x0 is the current sample and x1..x10 are the ten before it; the block is walked from its
      // last sample to its first.
      double x0 = signal[sigOffset + length - 1];
      double x1 = signal[sigOffset + length - 2];
      double x2 = signal[sigOffset + length - 3];
      double x3 = signal[sigOffset + length - 4];
      double x4 = signal[sigOffset + length - 5];
      double x5 = signal[sigOffset + length - 6];
      double x6 = signal[sigOffset + length - 7];
      double x7 = signal[sigOffset + length - 8];
      double x8 = signal[sigOffset + length - 9];
      double x9 = signal[sigOffset + length - 10];

      for(int i = length; i > 0; --i) {
         // On the final pass this reads signal[sigOffset-10], so ten history values must lie
         // before sigOffset; for example length 1 at sigOffset 10 adds s[10]*s[10] to r0 and
         // s[10]*s[0] to r10.
         double x10 = signal[sigOffset + i - 11];
         r0 += x0 * x0;
         r1 += x0 * x1;
         r2 += x0 * x2;
         r3 += x0 * x3;
         r4 += x0 * x4;
         r5 += x0 * x5;
         r6 += x0 * x6;
         r7 += x0 * x7;
         r8 += x0 * x8;
         r9 += x0 * x9;
         r10 += x0 * x10;
         x0 = x1;
         x1 = x2;
         x2 = x3;
         x3 = x4;
         x4 = x5;
         x5 = x6;
         x6 = x7;
         x7 = x8;
         x8 = x9;
         x9 = x10;
      }

      acc[accOffset] = r0;
      acc[accOffset + 1] = r1;
      acc[accOffset + 2] = r2;
      acc[accOffset + 3] = r3;
      acc[accOffset + 4] = r4;
      acc[accOffset + 5] = r5;
      acc[accOffset + 6] = r6;
      acc[accOffset + 7] = r7;
      acc[accOffset + 8] = r8;
      acc[accOffset + 9] = r9;
      acc[accOffset + 10] = r10;
   }

   // Levinson-Durbin recursion to order 10; returns the residual error, or 0 if the
   // input is unusable or the recursion becomes unstable.
   static double Levdur_10(double[] lpc, double[] r, double[] rc) {
      double r0 = r[0];
      double r1 = r[1];
      double r2 = r[2];
      double r3 = r[3];
      double r4 = r[4];
      double r5 = r[5];
      double r6 = r[6];
      double r7 = r[7];
      double r8 = r[8];
      double r9 = r[9];
      double r10 = r[10];
      // Gives up with 0 when the zero-lag energy r0 is not positive or when r10 is exactly zero,
      // leaving lpc and rc unwritten.
      if (!(r0 <= 0.0) && r10 != 0.0) {
         // The first reflection coefficient is -r1/r0 and is the only one stored in rc; for
         // example r0 = 1 and r1 = 0.5 give k = -0.5 and an error of 1 * (1 - 0.25) = 0.75.
         double k = -r1 / r0;
         rc[0] = k;
         double a1 = k;
         double err = r0 * (1.0 - k * k);
         // Each stage multiplies the error by 1 - k*k, so a reflection coefficient of magnitude 1
         // or more makes it non-positive and the method returns 0.
         if (err <= 0.0) {
            return 0.0;
         } else {
            // Each new k is minus the next correlation plus the current predictor applied to
            // earlier correlations, divided by the current error.
            k = -(r2 + a1 * r1) / err;
            a1 += k * a1;
            double a2 = k;
            err *= 1.0 - k * k;
            if (err <= 0.0) {
               return 0.0;
            } else {
               k = -(r3 + a1 * r2 + a2 * r1) / err;
               // The update pairs coefficient a_j with a_(m-j) for new order m; tmp keeps the old
               // value of one member of a pair so both members are updated from their values
               // before this stage.
               double tmp = a1;
               a1 += k * a2;
               a2 += k * tmp;
               double a3 = k;
               err *= 1.0 - k * k;
               if (err <= 0.0) {
                  return 0.0;
               } else {
                  k = -(r4 + a1 * r3 + a2 * r2 + a3 * r1) / err;
                  tmp = a1;
                  a1 += k * a3;
                  // With order 3, a2 is its own mirror, so it is updated by itself alone; the same
                  // holds for a3, a4 and a5 at orders 5, 7 and 9.
                  a2 += k * a2;
                  a3 += k * tmp;
                  double a4 = k;
                  err *= 1.0 - k * k;
                  if (err <= 0.0) {
                     return 0.0;
                  } else {
                     k = -(r5 + a1 * r4 + a2 * r3 + a3 * r2 + a4 * r1) / err;
                     tmp = a1;
                     a1 += k * a4;
                     a4 += k * tmp;
                     tmp = a2;
                     a2 += k * a3;
                     a3 += k * tmp;
                     double a5 = k;
                     err *= 1.0 - k * k;
                     if (err <= 0.0) {
                        return 0.0;
                     } else {
                        k = -(r6 + a1 * r5 + a2 * r4 + a3 * r3 + a4 * r2 + a5 * r1) / err;
                        tmp = a1;
                        a1 += k * a5;
                        a5 += k * tmp;
                        tmp = a2;
                        a2 += k * a4;
                        a4 += k * tmp;
                        a3 += k * a3;
                        double a6 = k;
                        err *= 1.0 - k * k;
                        if (err <= 0.0) {
                           return 0.0;
                        } else {
                           k = -(r7 + a1 * r6 + a2 * r5 + a3 * r4 + a4 * r3 + a5 * r2 + a6 * r1) / err;
                           tmp = a1;
                           a1 += k * a6;
                           a6 += k * tmp;
                           tmp = a2;
                           a2 += k * a5;
                           a5 += k * tmp;
                           tmp = a3;
                           a3 += k * a4;
                           a4 += k * tmp;
                           double a7 = k;
                           err *= 1.0 - k * k;
                           if (err <= 0.0) {
                              return 0.0;
                           } else {
                              k = -(r8 + a1 * r7 + a2 * r6 + a3 * r5 + a4 * r4 + a5 * r3 + a6 * r2 + a7 * r1) / err;
                              tmp = a1;
                              a1 += k * a7;
                              a7 += k * tmp;
                              tmp = a2;
                              a2 += k * a6;
                              a6 += k * tmp;
                              tmp = a3;
                              a3 += k * a5;
                              a5 += k * tmp;
                              a4 += k * a4;
                              double a8 = k;
                              err *= 1.0 - k * k;
                              if (err <= 0.0) {
                                 return 0.0;
                              } else {
                                 k = -(r9 + a1 * r8 + a2 * r7 + a3 * r6 + a4 * r5 + a5 * r4 + a6 * r3 + a7 * r2 + a8 * r1) / err;
                                 tmp = a1;
                                 a1 += k * a8;
                                 a8 += k * tmp;
                                 tmp = a2;
                                 a2 += k * a7;
                                 a7 += k * tmp;
                                 tmp = a3;
                                 a3 += k * a6;
                                 a6 += k * tmp;
                                 tmp = a4;
                                 a4 += k * a5;
                                 a5 += k * tmp;
                                 double a9 = k;
                                 err *= 1.0 - k * k;
                                 if (err <= 0.0) {
                                    return 0.0;
                                 } else {
                                    k = -(r10 + a1 * r9 + a2 * r8 + a3 * r7 + a4 * r6 + a5 * r5 + a6 * r4 + a7 * r3 + a8 * r2 + a9 * r1) / err;
                                    tmp = a1;
                                    a1 += k * a9;
                                    a9 += k * tmp;
                                    tmp = a2;
                                    a2 += k * a8;
                                    a8 += k * tmp;
                                    tmp = a3;
                                    a3 += k * a7;
                                    a7 += k * tmp;
                                    tmp = a4;
                                    a4 += k * a6;
                                    a6 += k * tmp;
                                    a5 += k * a5;
                                    double a10 = k;
                                    err *= 1.0 - k * k;
                                    if (err <= 0.0) {
                                       return 0.0;
                                    } else {
                                       // lpc is written only after all ten stages stay stable, so
                                       // any failure leaves the caller's array as it was.
                                       lpc[0] = a1;
                                       lpc[1] = a2;
                                       lpc[2] = a3;
                                       lpc[3] = a4;
                                       lpc[4] = a5;
                                       lpc[5] = a6;
                                       lpc[6] = a7;
                                       lpc[7] = a8;
                                       lpc[8] = a9;
                                       lpc[9] = a10;
                                       // The returned residual error is the err argument Levdur_50
                                       // needs to continue the recursion.
                                       return err;
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      } else {
         return 0.0;
      }
   }

   // Continues the Levinson-Durbin recursion from order 10 to order 50, starting from the
   // order-10 coefficients in lpc and their residual error; returns 1, or 0 if unstable.
   static double Levdur_50(double[] lpc, double[] r, double err) {
      // When r[50] is exactly zero the method returns 0 without touching lpc.
      if (r[50] == 0.0) {
         return 0.0;
      } else {
         // At the start of each pass lpc[0..order-1] holds the predictor of the current order;
         // each pass adds one coefficient, so r must reach index 50.
         for(int order = 10; order < 50; ++order) {
            // The loop below computes k = -(r[order+1] + sum over j of lpc[j]*r[order-j]) with
            // each product formed one step ahead of its subtraction; the two subtractions after
            // the loop take the last two products, ending with r[1]*lpc[order-1].
            double k = -r[order + 1];
            double rv = r[order];
            double av = lpc[0];
            double prod = rv * av;
            rv = r[order - 1];
            av = lpc[1];

            for(int j = 2; j < order; ++j) {
               k -= prod;
               prod = rv * av;
               rv = r[order - j];
               av = lpc[j];
            }

            k -= prod;
            prod = rv * av;
            k -= prod;
            // Dividing by the running error gives the reflection coefficient of the next order.
            k /= err;
            // half is the number of mirrored pairs (low, high) with high = order-1-low; for order
            // 11 it is 6, and the sixth pair is the middle element 5 paired with itself.
            int half = order + 1 >> 1;
            int low = 0;

            // Both new values come from the old pair values held in locals, so neither write
            // affects the other; for the middle element of an odd order the second write stores
            // the same value as the first.
            for(int high = order - 1; low < half; --high) {
               double lowVal = lpc[low];
               double highVal = lpc[high];
               double lowTerm = k * lowVal;
               double highTerm = k * highVal;
               lowVal += highTerm;
               highVal += lowTerm;
               lpc[low] = lowVal;
               lpc[high] = highVal;
               ++low;
            }

            // The new reflection coefficient becomes the highest-order predictor coefficient.
            lpc[order] = k;
            // A reflection coefficient of magnitude 1 or more drives the error to zero or below
            // and stops the recursion with 0; lpc then holds a partly updated predictor.
            err *= 1.0 - k * k;
            if (err <= 0.0) {
               return 0.0;
            }
         }

         // Success returns 1 instead of the final error, which exists only in the local err.
         return 1.0;
      }
   }
}
