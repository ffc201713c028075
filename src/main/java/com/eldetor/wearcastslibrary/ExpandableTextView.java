/*
 * A text view that shows its text cut to trimLength characters and switches between the cut and
 * full text on each tap. setText keeps both the full text and a trimmed copy. applyDisplayText
 * hands the chosen one to the superclass with the last buffer type.
 */
package com.eldetor.wearcastslibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import app.media.util.TextHelper;

public final class ExpandableTextView extends AppCompatTextView
{
   private CharSequence displayText;
   private CharSequence fullText;
   private TextView.BufferType bufferType;
   /**
    * While true, the trimmed text is shown; each tap flips it.
    */
   private boolean expanded = true;
   public int trimLength;

   public ExpandableTextView(Context context, AttributeSet attrs)
   {
      super(context, attrs);

      // Read from an unprefixed trimLength attribute in the layout, 300 when it is absent. A
      // non-numeric value throws NumberFormatException.
      trimLength = attrs.getAttributeValue(null, "trimLength") != null ? Integer.parseInt(attrs.getAttributeValue(null,"trimLength")) : 300;

      setOnClickListener(this::toggleExpanded);
   }

   /**
    * Getting Text CharSequence based on state
    * @return CharSequence
    */
   private CharSequence getDisplayableText()
   {
      return expanded ? displayText : fullText;
   }

   /**
    * Getting trimmed text by trim length
    * @param text original
    * @return trim text
    */
   private CharSequence buildTrimmedText(String text)
   {
      // Text no longer than trimLength is kept whole, so a tap changes nothing visible.
      if(fullText != null && fullText.length() > this.trimLength)
      {
         return TextHelper.truncate(text, this.trimLength);
      }
      return fullText;
   }

   private void toggleExpanded(View view)
   {
      expanded = !expanded;
      applyDisplayText();
   }

   private void applyDisplayText()
   {
      // Calling the superclass setText skips this class's override, so fullText is not replaced by
      // the text being shown.
      super.setText(getDisplayableText(), bufferType);
   }

   /**
    * Setting text with BufferType
    */
   @Override
   public void setText(CharSequence text, TextView.BufferType type)
   {
      fullText = text;
      // fullText must be assigned first, because buildTrimmedText checks its length.
      displayText = buildTrimmedText(String.valueOf(text));
      bufferType = type;

      applyDisplayText();
   }
}
