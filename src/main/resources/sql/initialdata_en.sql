INSERT INTO FOLDERS (ID_FOLDER, ID_PARENT, TITLE) VALUES (1, NULL, 'My recipes');
INSERT INTO FOLDERS (ID_FOLDER, ID_PARENT, TITLE) VALUES (2, 1, 'Main dishes');
INSERT INTO FOLDERS (ID_FOLDER, ID_PARENT, TITLE) VALUES (3, 1, 'Desserts');
INSERT INTO FOLDERS (ID_FOLDER, ID_PARENT, TITLE) VALUES (4, 1, 'Soups');

INSERT INTO TAGS (ID_TAG, ID_TAG_PARENT, LABEL) VALUES (1, NULL, 'Tags');
INSERT INTO TAGS (ID_TAG, ID_TAG_PARENT, LABEL) VALUES (2, 1, 'Main ingredients');
INSERT INTO TAGS (ID_TAG, ID_TAG_PARENT, LABEL) VALUES (3, 2, 'Chicken');
INSERT INTO TAGS (ID_TAG, ID_TAG_PARENT, LABEL) VALUES (4, 2, 'Vegetables');
INSERT INTO TAGS (ID_TAG, ID_TAG_PARENT, LABEL) VALUES (5, 2, 'Chocolate');
INSERT INTO TAGS (ID_TAG, ID_TAG_PARENT, LABEL) VALUES (6, 1, 'Diets and characteristics');
INSERT INTO TAGS (ID_TAG, ID_TAG_PARENT, LABEL) VALUES (7, 6, 'Vegetarian');
INSERT INTO TAGS (ID_TAG, ID_TAG_PARENT, LABEL) VALUES (8, 6, 'Quick');

INSERT INTO RECIPES (ID_RECIPE, ID_FOLDER, TITLE, PRESENTATION, DIFFICULTY, RATING, FAVORITE, TRIED, MD5_HASH, CONTENT) VALUES (1, 2,
'Chicken and vegetable stir-fry', 'A quick weeknight dish: tender chicken and crunchy vegetables in a ginger and soy sauce.', 2, 4, TRUE, TRUE, RANDOM_UUID(),
'{"_portionName":"4 servings","_tagIds":[3,4,8],"_notes":"Any crunchy vegetable works: snow peas, broccoli, bok choy.","_timesList":{"_times":[{"_name":"preparation","_value":"15 min"},{"_name":"cooking","_value":"10 min"}]},"_ingredients":{"_paragraphs":[{"_text":"500 g chicken breast, in thin strips","_title":false},{"_text":"1 red pepper, sliced","_title":false},{"_text":"1 carrot, in thin sticks","_title":false},{"_text":"1 onion, sliced","_title":false},{"_text":"2 cloves garlic, chopped","_title":false},{"_text":"1 tbsp grated fresh ginger","_title":false},{"_text":"3 tbsp soy sauce","_title":false},{"_text":"2 tbsp vegetable oil","_title":false}]},"_instructions":{"_paragraphs":[{"_text":"Heat the oil in a wok over high heat and brown the chicken for 4 minutes. Set aside.","_title":false},{"_text":"Stir-fry the onion, carrot and pepper for 3 minutes, then add the garlic and ginger.","_title":false},{"_text":"Put the chicken back, add the soy sauce and cook 2 more minutes. Serve with rice.","_title":false}]}}');

INSERT INTO RECIPES (ID_RECIPE, ID_FOLDER, TITLE, PRESENTATION, DIFFICULTY, RATING, FAVORITE, TRIED, MD5_HASH, CONTENT) VALUES (2, 3,
'Chocolate mousse', 'A light and airy classic dessert, to prepare a few hours ahead.', 3, 5, FALSE, TRUE, RANDOM_UUID(),
'{"_portionName":"6 servings","_tagIds":[5,7],"_notes":"Use a chocolate with 60 to 70% cocoa.","_timesList":{"_times":[{"_name":"preparation","_value":"20 min"},{"_name":"cooling","_value":"4 h"}]},"_ingredients":{"_paragraphs":[{"_text":"200 g dark chocolate","_title":false},{"_text":"6 eggs","_title":false},{"_text":"30 g sugar","_title":false},{"_text":"1 pinch of salt","_title":false}]},"_instructions":{"_paragraphs":[{"_text":"Melt the chocolate over a double boiler and let it cool slightly.","_title":false},{"_text":"Separate the eggs. Stir the yolks into the chocolate one at a time.","_title":false},{"_text":"Beat the whites with the salt until stiff, adding the sugar at the end.","_title":false},{"_text":"Gently fold the whites into the chocolate. Chill for at least 4 hours.","_title":false}]}}');
