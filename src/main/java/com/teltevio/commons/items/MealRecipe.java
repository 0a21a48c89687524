/*
 * Places a recipe at one slot of the calendar, given by day, meal, course and index, and keeps the
 * recipe's id and title with it for display; two planned entries count as the same only when they
 * share an entity id.
 */
package com.teltevio.commons.items;

import java.time.LocalDate;

/** A recipe planned in the calendar, in a course of a meal of a day. */
public class MealRecipe extends ClientSyncedEntity {
    private int _idRecipe;
    private String _title;
    private String _idMainPicture;
    private LocalDate _day;
    private Meal _meal;
    private MealService _mealService;
    private int _ndx;

    public MealRecipe() {
    }

    /**
     * Copies only the id and title from the recipe; the main picture id stays null until
     * setIdMainPicture is called.
     */
    public MealRecipe(IRecipeForList recipe, LocalDate day, Meal meal, MealService mealService, int ndx) {
        _idRecipe = recipe.getId();
        _title = recipe.getTitle();
        _day = day;
        _meal = meal;
        _mealService = mealService;
        _ndx = ndx;
    }

    /**
     * Gives false whenever this entry has no entity id, even when other is this very object, so
     * entries without an entity id never match.
     */
    public boolean isSameAs(MealRecipe other) {
        return other != null && getEntityId() != null && getEntityId().equals(other.getEntityId());
    }

    public int getIdRecipe() {
        return _idRecipe;
    }

    public void setIdRecipe(int idRecipe) {
        _idRecipe = idRecipe;
    }

    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        _title = title;
    }

    public void setIdMainPicture(String idMainPicture) {
        _idMainPicture = idMainPicture;
    }

    public LocalDate getDay() {
        return _day;
    }

    public void setDay(LocalDate day) {
        _day = day;
    }

    public Meal getMeal() {
        return _meal;
    }

    public void setMeal(Meal meal) {
        _meal = meal;
    }

    public MealService getMealService() {
        return _mealService;
    }

    public void setMealService(MealService mealService) {
        _mealService = mealService;
    }

    public int getNdx() {
        return _ndx;
    }

    public void setNdx(int ndx) {
        _ndx = ndx;
    }
}
