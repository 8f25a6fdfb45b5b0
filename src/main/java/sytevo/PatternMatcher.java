/*
 * Tests byte arrays against a sparse pattern of byte values at fixed offsets and keeps the first
 * array that matches. matchAgainst sets found and matched, and awaitMatch reads them after an
 * optional timed wait and then checks a status byte in the match.
 */
package sytevo;

import java.util.ArrayList;

public final class PatternMatcher {
   public final long startTime = System.currentTimeMillis();
   public Boolean found;
   public int[] offsets;
   public byte[] pattern;
   public byte[] matched;

   public PatternMatcher() {
      this.found = Boolean.valueOf(false);
      this.offsets = new int[0];
      this.pattern = new byte[0];
      this.matched = new byte[0];
   }

   /**
    * Returns false unless offsets and pattern are both non-null, non-empty and the same length,
    * since pattern[i] is compared with candidate[offsets[i]].
    */
   public final boolean matchAgainst(ArrayList patternList) {
      if(this.offsets == null) {
         return false;
      } else if(this.pattern == null) {
         return false;
      } else if(this.offsets.length == 0) {
         return false;
      } else if(this.pattern.length == 0) {
         return false;
      } else if(this.offsets.length != this.pattern.length) {
         return false;
      } else {
         int maxOffset = 0;
         int[] offsetArray = this.offsets;
         int offsetCount = this.offsets.length;

         for(int j = 0; j < offsetCount; ++j) {
            int offset = offsetArray[j];
            if(offset > maxOffset) {
               maxOffset = offset;
            }
         }

         byte[][] candidates = (byte[][])patternList.toArray(new byte[0][0]);
         int candidateCount = candidates.length;

         for(int k = 0; k < candidateCount; ++k) {
            byte[] candidate = candidates[k];
            // Arrays no longer than the largest offset are skipped so indexing stays in bounds;
            // with offsets {0,3} a candidate needs at least 4 bytes.
            if(candidate != null && candidate.length > maxOffset) {
               boolean matches = true;

               for(int i = 0; i < this.offsets.length; ++i) {
                  int offset = this.offsets[i];
                  if(candidate[offset] != this.pattern[i]) {
                     matches = false;
                  }
               }

               if(matches) {
                  this.matched = candidate;
                  this.found = Boolean.valueOf(true);
                  break;
               }
            }
         }

         // found is never cleared, so a match from an earlier call still yields true.
         return this.found.booleanValue();
      }
   }

   public final boolean awaitMatch() {
      if(!this.found.booleanValue()) {
         synchronized(this) {
            long timeoutMs = 5000L;

            try {
               // Waits up to five seconds; only a notify on this object ends the wait sooner.
               this.wait(timeoutMs);
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }

      if(!this.found.booleanValue()) {
         return false;
      } else if(this.matched.length < 13) {
         return false;
      } else {
         byte b = this.matched[12];
         return b == 0 || b == 1;
      }
   }
}
