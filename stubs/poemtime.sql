-- Sample poetry data for PoemTime, in the schema that RiraProvider and the screens read.
-- The download stand-in (stubs/server.py) builds poemtime.db from it, and the tests build theirs.
-- Hafez's 495 ghazals (poem ids 1..495, the omen's range) are generated at the end.

CREATE TABLE classicpoems__poet_header (poet_id INTEGER PRIMARY KEY, poet_fame TEXT, poet_name TEXT);
CREATE TABLE classicpoems__poet_contents (book_id INTEGER PRIMARY KEY, poet_fame TEXT, poet_name TEXT, book_title TEXT, book_ord INTEGER);
CREATE TABLE classicpoems__part_header (part_id INTEGER PRIMARY KEY, poet_fame TEXT, poet_name TEXT, book_title TEXT, part_title TEXT, part_ord INTEGER);
CREATE TABLE classicpoems__poem_header (poem_id INTEGER PRIMARY KEY, poet_fame TEXT, poet_name TEXT, book_title TEXT, part_title TEXT, poem_title TEXT, verse TEXT, poem_ord INTEGER);
CREATE TABLE classicpoems__poem_contents (verse_id INTEGER PRIMARY KEY, block_id INTEGER, poem_id INTEGER, verse_ord INTEGER, block_ord INTEGER, verse TEXT, poem_title TEXT);

INSERT INTO classicpoems__poet_header VALUES
 (1, 'Attar', 'Farid-od-Din Attar Neyshaburi'),
 (2, 'Hafez', 'Khwaja Shams-od-Din Mohammad Hafez-e Shirazi'),
 (3, 'Saadi', 'Abu-Mohammad Mosleh-od-Din Saadi Shirazi');

INSERT INTO classicpoems__poet_contents VALUES
 (1, 'Attar', 'Farid-od-Din Attar Neyshaburi', 'Manteq-ot-Teyr', 1),
 (2, 'Hafez', 'Khwaja Shams-od-Din Mohammad Hafez-e Shirazi', 'Divan-e Ashar', 1),
 (3, 'Saadi', 'Abu-Mohammad Mosleh-od-Din Saadi Shirazi', 'Bustan', 1),
 (4, 'Saadi', 'Abu-Mohammad Mosleh-od-Din Saadi Shirazi', 'Golestan', 2),
 (5, 'Saadi', 'Abu-Mohammad Mosleh-od-Din Saadi Shirazi', 'Ghazaliat', 3);

INSERT INTO classicpoems__part_header VALUES
 (1, 'Attar', 'Farid-od-Din Attar Neyshaburi', 'Manteq-ot-Teyr', 'Prologue', 1),
 (2, 'Hafez', 'Khwaja Shams-od-Din Mohammad Hafez-e Shirazi', 'Divan-e Ashar', 'Ghazaliat', 1),
 (3, 'Saadi', 'Abu-Mohammad Mosleh-od-Din Saadi Shirazi', 'Bustan', 'باب اول در داد', 1),
 (4, 'Saadi', 'Abu-Mohammad Mosleh-od-Din Saadi Shirazi', 'Bustan', 'باب دوم در احسان', 2),
 (5, 'Saadi', 'Abu-Mohammad Mosleh-od-Din Saadi Shirazi', 'Golestan', 'دیباچه', 1),
 (6, 'Saadi', 'Abu-Mohammad Mosleh-od-Din Saadi Shirazi', 'Ghazaliat', 'طیبات', 1);

INSERT INTO classicpoems__poem_header VALUES
 (496, 'Attar', 'Farid-od-Din Attar Neyshaburi', 'Manteq-ot-Teyr', 'Prologue', 'The Ghazal of the Birds', 'مرغان جهان به یک جا گرد آمدند', 1),
 (497, 'Saadi', 'Abu-Mohammad Mosleh-od-Din Saadi Shirazi', 'Bustan', 'باب اول در داد', 'شاه دادگر', 'شاهی دادگر بود در شهری کهن', 1),
 (498, 'Saadi', 'Abu-Mohammad Mosleh-od-Din Saadi Shirazi', 'Bustan', 'باب اول در داد', 'حاکم ستمگر', 'حاکمی بود که بر مردم بیداد کرد', 2),
 (499, 'Saadi', 'Abu-Mohammad Mosleh-od-Din Saadi Shirazi', 'Bustan', 'باب دوم در احسان', 'مرد بخشنده', 'مردی بخشنده در کوی ما بود', 1),
 (500, 'Saadi', 'Abu-Mohammad Mosleh-od-Din Saadi Shirazi', 'Golestan', 'دیباچه', NULL, 'بلبل در باغ داد سخن داد', 1),
 (501, 'Saadi', 'Abu-Mohammad Mosleh-od-Din Saadi Shirazi', 'Golestan', 'دیباچه', NULL, 'ماه بر آسمان شب تابید', 2),
 (502, 'Saadi', 'Abu-Mohammad Mosleh-od-Din Saadi Shirazi', 'Ghazaliat', 'طیبات', 'باران بهار', 'بهار آمد و ابر بر کوه نشست', 1);

-- verse_ord counts within a block: odd verses open a line, even ones close it
INSERT INTO classicpoems__poem_contents VALUES
 (2001, 1001, 496, 1, 1, 'مرغان جهان به یک جا گرد آمدند', 'The Ghazal of the Birds'),
 (2002, 1001, 496, 2, 1, 'تا شاه خویش را در راه بجویند', 'The Ghazal of the Birds'),
 (2003, 1001, 496, 3, 1, 'هدهد سخن گفت از کوه و دریا', 'The Ghazal of the Birds'),
 (2004, 1001, 496, 4, 1, 'راه دراز است و دل باید استوار', 'The Ghazal of the Birds'),
 (2005, 1002, 497, 1, 1, 'شاهی دادگر بود در شهری کهن', 'شاه دادگر'),
 (2006, 1002, 497, 2, 1, 'مردم به سایه عدل او آسوده بودند', 'شاه دادگر'),
 (2007, 1002, 497, 3, 1, 'باران داد بر کشت همه بارید', 'شاه دادگر'),
 (2008, 1003, 497, 1, 2, 'روزی درویشی به درگاه آمد', 'شاه دادگر'),
 (2009, 1003, 497, 2, 2, 'شاه او را با مهر پذیرفت', 'شاه دادگر'),
 (2010, 1003, 497, 3, 2, 'گفت آبادی این شهر از داد توست', 'شاه دادگر'),
 (2011, 1003, 497, 4, 2, 'نام نیک ماند نه گنج و تاج', 'شاه دادگر'),
 (2012, 1004, 498, 1, 1, 'حاکمی بود که بر مردم بیداد کرد', 'حاکم ستمگر'),
 (2013, 1004, 498, 2, 1, 'روزگار نام او را از یاد برد', 'حاکم ستمگر'),
 (2014, 1005, 499, 1, 1, 'مردی بخشنده در کوی ما بود', 'مرد بخشنده'),
 (2015, 1005, 499, 2, 1, 'نان خود را به درویش داد', 'مرد بخشنده'),
 (2016, 1006, 499, 1, 2, 'گفتند چرا چنین کنی', 'مرد بخشنده'),
 (2017, 1006, 499, 2, 2, 'گفت دل من از بخشش شاد است', 'مرد بخشنده'),
 (2018, 1007, 500, 1, 1, 'بلبل در باغ داد سخن داد', NULL),
 (2019, 1007, 500, 2, 1, 'سحر آمد و شب به پایان رسید', NULL),
 (2020, 1008, 501, 1, 1, 'ماه بر آسمان شب تابید', NULL),
 (2021, 1008, 501, 2, 1, 'باران بر بام خانه فرود آمد', NULL),
 (2022, 1009, 502, 1, 1, 'بهار آمد و ابر بر کوه نشست', 'باران بهار'),
 (2023, 1009, 502, 2, 1, 'باران بهاری بر دشت بارید', 'باران بهار'),
 (2024, 1010, 502, 1, 2, 'جوی آب از کوه روان شد', 'باران بهار'),
 (2025, 1010, 502, 2, 2, 'و سبزه بر کنار جوی رویید', 'باران بهار');

-- Hafez » Divan-e Ashar » Ghazaliat: untitled ghazals 1..495 of four verses each, listed by their first verse
INSERT INTO classicpoems__poem_header
 WITH RECURSIVE ghazal(n) AS (SELECT 1 UNION ALL SELECT n + 1 FROM ghazal WHERE n < 495)
 SELECT n, 'Hafez', 'Khwaja Shams-od-Din Mohammad Hafez-e Shirazi', 'Divan-e Ashar', 'Ghazaliat', NULL,
  'غزل ' || n || ' بیت 1', n FROM ghazal;
INSERT INTO classicpoems__poem_contents
 WITH RECURSIVE ghazal(n) AS (SELECT 1 UNION ALL SELECT n + 1 FROM ghazal WHERE n < 495),
  verse(v) AS (VALUES (1), (2), (3), (4))
 SELECT (n - 1) * 4 + v, n, n, v, 1, 'غزل ' || n || ' بیت ' || v, NULL FROM ghazal, verse;
