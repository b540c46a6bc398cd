/*
 * Translates a fixed set of French words and labels into German, English or Spanish, chosen by a
 * two-letter language code. getTrad picks one private lookup by exact, case-sensitive match on the
 * code. That lookup then compares the word against its own list by exact equality. Unknown codes
 * and unlisted words give a blank result, while the French lookup returns its input unchanged.
 */
package com.fenritec.bwt;

public class FichePrestaI18n {
	/**
	 * Both arguments must be non-null, since equals is called on each. For example, getTrad("en",
	 * "Mardi") goes to tradEn and returns "Tuesday", while getTrad("it", "Mardi") returns a single
	 * space.
	 */
	public static String getTrad(String langue, String trad){
		String final_trad;
		
		// Only these lowercase codes match; "DE" or "de_DE" falls through to the single-space
		// default.
		if(langue.equals("de"))
			final_trad = tradDe(trad);
		else if(langue.equals("fr"))
			final_trad = tradFr(trad);
		else if(langue.equals("en"))
			final_trad = tradEn(trad);
		else if(langue.equals("es"))
			final_trad = tradEs(trad);
		else 
			final_trad=" ";
		// An unsupported language gives one space, whereas the English and Spanish lookups give an
		// empty string for unlisted words.
		return final_trad;
	}

	
	
	/**
	 * Different French inputs can share a result here; for example, both "de" and "à partir de"
	 * give "von".
	 */
	private static String tradDe(String trad){
		String final_trad;
		// Matching is exact, so case and the trailing " :" in the label keys must be identical;
		// "lundi" finds no entry.
		if(trad.equals("Lundi"))
			final_trad = "Montags";
		else if(trad.equals("Mardi"))
			final_trad = "Dienstags";
		else if(trad.equals("Mercredi"))
			final_trad = "Mittwochs";
		else if(trad.equals("Jeudi"))
			final_trad = "Donnerstags";
		else if(trad.equals("Vendredi"))
			final_trad = "Freitags";
		else if(trad.equals("Samedi"))
			final_trad = "Samstags";
		else if(trad.equals("Dimanche"))
			final_trad = "Sonntags";
		else if(trad.equals("soir"))
			final_trad = "Abend";
		else if(trad.equals("midi"))
			final_trad = "zwölf Uhr";
		else if(trad.equals("sauf"))
			final_trad = "außer";
		else if(trad.equals("de"))
			final_trad = "von";
		else if(trad.equals("du"))
			final_trad = "von dem";
		else if(trad.equals("au"))
			final_trad = "bis zum"; 
		else if(trad.equals("à"))
			final_trad = "bis";
		else if(trad.equals("à partir de"))
			final_trad = "von";
		else if(trad.equals("jusqu'à"))
			final_trad = "bis zu";
		else if(trad.equals("et"))
			final_trad = "und";
		else if(trad.equals("tous les jours"))
			final_trad = "täglich";
		else if(trad.equals("ouvert les"))
			final_trad = "geöffnet";
		else if(trad.equals("Horaires d'ouvertures :"))
			final_trad = "Öffnungszeiten :";	
		else if(trad.equals("Tarifs"))
			final_trad = "Preise";
		else if(trad.equals("Langues parlées :"))
			final_trad = "Gesprochene Sprachen :";
		else if(trad.equals("Coordonnées"))
			final_trad = "GPS Koordinaten";
		else 
			final_trad=" ";
		// An unlisted word yields a single space, the same as getTrad's fallback.
		return final_trad;
	}
	
	/**
	 * Several inputs collapse to one word: "de", "du" and "à partir de" all give "from", and "au"
	 * and "à" both give "to".
	 */
	private static String tradEn(String trad){
		String final_trad;
				if(trad.equals("Lundi"))
					final_trad = "Monday";
				else if(trad.equals("Mardi"))
					final_trad = "Tuesday";
				else if(trad.equals("Mercredi"))
					final_trad = "Wednesday";
				else if(trad.equals("Jeudi"))
					final_trad = "Thursday";
				else if(trad.equals("Vendredi"))
					final_trad = "Friday";
				else if(trad.equals("Samedi"))
					final_trad = "Saturday";
				else if(trad.equals("Dimanche"))
					final_trad = "Sunday";
				else if(trad.equals("soir"))
					final_trad = "evening";
				else if(trad.equals("midi"))
					final_trad = "noon";
				else if(trad.equals("sauf"))
					final_trad = "except";
				else if(trad.equals("de"))
					final_trad = "from";
				else if(trad.equals("du"))
					final_trad = "from";
				else if(trad.equals("au"))
					final_trad = "to"; 
				else if(trad.equals("à"))
					final_trad = "to";
				else if(trad.equals("à partir de"))
					final_trad = "from";
				else if(trad.equals("jusqu'à"))
					final_trad = "until";
				else if(trad.equals("et"))
					final_trad = "and";
				else if(trad.equals("tous les jours"))
					final_trad = "all days";
				else if(trad.equals("ouvert les"))
					final_trad = "open";
				else if(trad.equals("Horaires d'ouvertures :"))
					final_trad = "Opening hours :";	
				else if(trad.equals("Tarifs"))
					final_trad = "Prices";
				else if(trad.equals("Langues parlées :"))
					final_trad = "Languages spoken :";
				else if(trad.equals("Coordonnées"))
					final_trad = "GPS Coordinates";
				else 
					final_trad="";
				// An unlisted word yields an empty string here.
				return final_trad;
	}
	
	/**
	 * "de" stays "de", and both "à" and "jusqu'à" give "hasta".
	 */
	private static String tradEs(String trad){
		String final_trad;
		if(trad.equals("Lundi"))
			final_trad = "Lunes";
		else if(trad.equals("Mardi"))
			final_trad = "Martes";
		else if(trad.equals("Mercredi"))
			final_trad = "Miércoles";
		else if(trad.equals("Jeudi"))
			final_trad = "Jueves";
		else if(trad.equals("Vendredi"))
			final_trad = "Viernes";
		else if(trad.equals("Samedi"))
			final_trad = "Sábado";
		else if(trad.equals("Dimanche"))
			final_trad = "Domingo";
		else if(trad.equals("soir"))
			final_trad = "por la noche";
		else if(trad.equals("midi"))
			final_trad = "en el almuerzo";
		else if(trad.equals("sauf"))
			final_trad = "excepto";
		else if(trad.equals("de"))
			final_trad = "de";
		else if(trad.equals("du"))
			final_trad = "del";
		else if(trad.equals("au"))
			final_trad = "hasta el"; 
		else if(trad.equals("à"))
			final_trad = "hasta";
		else if(trad.equals("à partir de"))
			final_trad = "a partir de";
		else if(trad.equals("jusqu'à"))
			final_trad = "hasta";
		else if(trad.equals("et"))
			final_trad = "y";
		else if(trad.equals("tous les jours"))
			final_trad = "diario";
		else if(trad.equals("ouvert les"))
			final_trad = "abierto";
		else if(trad.equals("Horaires d'ouvertures :"))
			final_trad = "horarios de aperturas :";	
		else if(trad.equals("Tarifs"))
			final_trad = "Precios";
		else if(trad.equals("Langues parlées :"))
			final_trad = "Idiomas hablados :";
		else if(trad.equals("Coordonnées"))
			final_trad = "Coordenadas GPS";
		else 
			final_trad="";
		// An unlisted word yields an empty string.
		return final_trad;
	}
	
	private static String tradFr(String trad){
		String final_trad;
		// Every branch returns its input unchanged, so the result always equals trad. Words not in
		// this short list, including weekday names, pass through the final else.
		if(trad.equals("de"))
			final_trad = "de";
		else if(trad.equals("du"))
			final_trad = "du";
		else if(trad.equals("au"))
			final_trad = "au"; 
		else if(trad.equals("à"))
			final_trad = "à";
		else if(trad.equals("à partir de"))
			final_trad = "à partir de" ;
		else if(trad.equals("jusqu'à"))
			final_trad = "jusqu'à";
		else 
			final_trad = trad;
		return final_trad;
	}
}
