/*
 * Keeps the app's scripts in one static in-memory list, backed by a single serialized string in
 * private shared preferences. Load replaces the list from storage and sorts it by title.
 * SaveScript and RemoveScript change the list, then write the whole list back through Save.
 * ExecuteScriptsWithTrigger reloads the list, reorders it by priority and runs the matching
 * scripts one after another. GetList hands every caller the same list object, so a sort done by
 * one caller changes the order that all others see.
 */
package com.galneno.scriptrunner.statics;

import android.content.Context;

import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Serializer;
import com.galneno.controls.statics.Strings;
import com.galneno.scriptrunner.structures.Script;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ScriptsList{

	/**
	 * Subtracts the first priority from the second, so higher priorities come first; e.g. o1=5,
	 * o2=2 gives 2-5=-3, which puts 5 ahead.
	 */
	private static final Comparator<Script> COMPARATOR_PRIORITY	= (o1,o2)->{ return o2.priority-o1.priority; };
	/**
	 * Null titles compare as empty strings, so untitled scripts sort before titled ones.
	 */
	private static final Comparator<Script> COMPARATOR_TITLE	= (o1,o2)->{ return Strings.NullToEmpty(o1.title).compareTo(Strings.NullToEmpty(o2.title)); };

	private static final ArrayList<Script> scripts = new ArrayList<>();
	public static ArrayList<Script> GetList(){ return scripts; }

	/**
	 * An index outside 0..size-1 gives null instead of throwing.
	 */
	public static Script GetScript(final int index){
		if(index<0 || index>=scripts.size()) return null;
		return scripts.get(index);
	}

	public static void SortByTitle(){ Collections.sort(scripts,COMPARATOR_TITLE); }
	public static void SortByPriority(){ Collections.sort(scripts,COMPARATOR_PRIORITY); }



	// storage functions

	public static void Load(){
		// Cleared first, so when nothing is stored or the read throws, the list ends up empty.
		scripts.clear();
		try{
			String stored = Application.context.getSharedPreferences("scripts",Context.MODE_PRIVATE).getString("list",null);
			ArrayList<Script> list = (ArrayList<Script>)Serializer.StringToObject(stored);
			if(list!=null) scripts.addAll(list);
			// a stored list that can't be read is kept aside, so that the next Save doesn't overwrite it
			else if(stored!=null) Application.context.getSharedPreferences("scripts",Context.MODE_PRIVATE).edit().putString("list_unreadable",stored).commit();
		}catch(Exception e){ ErrorHandler.PrintError(e); }
		SortByTitle();
	}

	public static void Save(){
		try{
			Application.context.getSharedPreferences("scripts",Context.MODE_PRIVATE).edit().putString("list",Serializer.ObjectToString(scripts)).commit();
		}catch(Exception e){ ErrorHandler.PrintError(e); }
	}



	// script functions

	public static Script GetScriptById(final long id){
		try{
			for(Script script : scripts) if(script.id==id) return script;
		}catch(Exception e){ ErrorHandler.PrintError(e); }

		return null;
	}

	public static void SaveScript(final Script script){
		if(script==null) return;

		// A positive id marks a known script: the matching entry is updated in place through
		// CopyFrom, or the script is appended if no entry has that id.
		if(script.id>0L){
			boolean exists = false;
			for(Script item : scripts) if(script.id==item.id){ item.CopyFrom(script); exists = true; break; }
			if(!exists) scripts.add(script);
		}else{
			// A new script takes the current time in milliseconds as its id, which is positive, so
			// a later SaveScript updates it instead of adding it again.
			script.id = System.currentTimeMillis();
			scripts.add(script);
		}

		Save();
	}

	public static void RemoveScript(final Script script){
		if(script==null || !scripts.contains(script)) return;
		scripts.remove(script);
		Save();
	}

	public static void ExecuteScriptsWithTrigger(final int trigger){
		try{
			// Load sorts by title first, and Collections.sort is stable, so scripts of equal
			// priority keep their title order.
			Load();
			SortByPriority();
			for(Script script : ScriptsList.GetList()){
				if(script.trigger!=trigger) continue;
				script.Execute();
				// Execute only starts a background thread, so this two-second pause spaces out the
				// start of each run rather than waiting for it to finish.
				try{ Thread.sleep(2000); }catch(Exception e){}
			}
		}catch(Exception e){ ErrorHandler.PrintError(e); }
	}

}
