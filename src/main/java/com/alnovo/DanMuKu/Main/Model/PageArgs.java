package com.alnoVo.DanMuKu.Main.Model;

/** Taken by FloatWebPage (tag 1805): the page to load and the title shown over it. */
public class PageArgs {
    public String url;
    public String title;
}
