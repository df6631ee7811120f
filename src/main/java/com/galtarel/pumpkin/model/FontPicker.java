/*
 * Cycles through a fixed list of font file names, starting from a random position chosen at
 * construction.
 */
package com.galtarel.pumpkin.model;

import java.util.Random;

public class FontPicker {

    public String fonts[]={"antara.ttf","attack.ttf","GreatVibes.ttf","impact.ttf","Helvetica.ttf","Pacifico.ttf",
                    "ParryHotter.ttf","TheGodfather.ttf"};
    int random;
    Random generator;
    public FontPicker(){
        generator=new Random();
        random=generator.nextInt(fonts.length);
    }
    /**
     * Advances before returning, so the first call skips the random start; past the end it wraps
     * to index 0, e.g. random 7 gives fonts[0].
     */
    public String getNextfont(){
        int p=this.random+1;
        this.random=p;
        if(p<this.fonts.length) return this.fonts[p];
        else {
           this.random=0;
           return this.fonts[0];
        }
    }
}
