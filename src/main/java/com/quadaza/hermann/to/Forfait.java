/*
 * Holds one forfait as a mutable record of seven values: a numeric id and indice plus five
 * strings, all read and written through public getters and setters, which the constructors also
 * call. Nothing is checked or converted, so prix stays text and any string field may be null.
 */
package com.quadaza.hermann.to;

public class Forfait {

	private long id;
	private String nom;
	/**
	 * Stored as text; nothing here parses it or checks its format.
	 */
	private String prix;
	private String code;
	private String ussd;
	private String presentation;
	private long indice;

	// constructors
	public Forfait() {
	}

	// constructors
		public Forfait(long id, String nom, String prix, String code,
				String ussd, String presentation, long indice) {
			setId(id);
			setNom(nom);
			setPrix(prix);
			setCode(code);
			setUssd(ussd);
			setPresentation(presentation);
			setIndice(indice);
		}

	/**
	 * Sets every field but id, which stays at its default of 0 until setId assigns one.
	 */
	public Forfait(String nom, String prix, String code, String ussd,
			String presentation, long indice) {
		setNom(nom);
		setPrix(prix);
		setCode(code);
		setUssd(ussd);
		setPresentation(presentation);
		setIndice(indice);
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getNom() {
		return nom;
	}

	public void setNom(String nom) {
		this.nom = nom;
	}

	public String getPrix() {
		return prix;
	}

	public void setPrix(String prix) {
		this.prix = prix;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getUssd() {
		return ussd;
	}

	public void setUssd(String ussd) {
		this.ussd = ussd;
	}

	public String getPresentation() {
		return presentation;
	}

	public void setPresentation(String presentation) {
		this.presentation = presentation;
	}

	public long getIndice() {
		return indice;
	}

	public void setIndice(long indice) {
		this.indice = indice;
	}
	
}
