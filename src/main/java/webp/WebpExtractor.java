/*
 * Detects WebP input and hands all other extractor work to a delegate built with the image/webp
 * type. The header check reads four bytes, skips four and reads four more, and both words must
 * match. Every other call except the empty a() is forwarded unchanged to the delegate.
 */
package webp;

import Y.z_2;

import a0.d_2;
import a0.o_2;
import a0.v_2;
import a0.y_2;

import java.io.EOFException;
import java.io.InterruptedIOException;

import p0.I_2;
import p0.L_2;
import p0.p_2;
import p0.q_2;
import p0.r_2;

public final class WebpExtractor implements p_2 {
   private final z_2 scratch = new z_2(4);
   private final L_2 delegate = new L_2(-1, -1, "image/webp");

   public boolean j(q_2 input) throws a0.a_2.a_3, d_2.a_2, o_2.b_2, a0.q_2, v_2.a_2, y_2.a_2, EOFException, InterruptedIOException {
      this.scratch.P(4);
      input.o(this.scratch.e(), 0, 4);
      // "RIFF" container header
      if (this.scratch.I() != 1380533830) {
         return false;
      } else {
         // Skips the four bytes between the two tags before the form type is read.
         input.p(4);
         this.scratch.P(4);
         input.o(this.scratch.e(), 0, 4);
         // "WEBP" form type
         return this.scratch.I() == 1464156752;
      }
   }

   public void d(r_2 output) {
      this.delegate.d(output);
   }

   public void b(long position, long timeUs) {
      this.delegate.b(position, timeUs);
   }

   public int m(q_2 input, I_2 holder) throws a0.a_2.a_3, d_2.a_2, o_2.b_2, a0.q_2, v_2.a_2, y_2.a_2, EOFException, InterruptedIOException {
      return this.delegate.m(input, holder);
   }

   public void a() {
   }
}
